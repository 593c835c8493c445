package com.github.cyvotia.startup

/** A [CopilotStartup] whose work runs after the first handshake only; a restarted agent does not run it again. */
interface RunOnceCopilotStartup : CopilotStartup
