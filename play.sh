#!/bin/sh
# Собирает игру и запускает ее в окне MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
java -cp "$(cat target/classpath.txt):target/classes" org.microemu.app.Main --propertiesjad sniper.jad App
