#!/usr/bin/env bash
# Builds the MIDlet suite, starts the stand-in API server of stubs/ on port 8580 and opens
# almeDor in MicroEmulator's phone window (on a machine without a display, under xvfb-run).
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/emulator.classpath -Dmdep.includeScope=provided
java stubs/ApiStub.java 8580 stubs/data.txt &
stub=$!
trap 'kill $stub' EXIT
java -cp "$(cat target/emulator.classpath)" org.microemu.app.Main target/almedor.jad
