package com.github.cyvotia.chat.message.references
