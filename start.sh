#!/usr/bin/env bash
# Starts the plugin in the stand-in host (stubs/platform) on a project folder, with the agent replacement
# (stubs/agent) as the agent process that the plugin starts.
# Usage: ./start.sh /path/to/project [files in it to open in the editor]
set -euo pipefail
project=$(realpath "${1:-.}"); shift || true
cd "$(dirname "$0")"
mvn -B -q install -DskipTests
agent_cp="$PWD/stubs/agent/target/classes:$(cat stubs/agent/target/classpath.txt)"
exec mvn -B -q -pl plugin exec:java -Dexec.mainClass=com.intellij.idea.Main -Dexec.args="$project $*" \
    -Dcyvotia.agent.command="java -cp $agent_cp com.github.cyvotia.agentstub.MainKt"
