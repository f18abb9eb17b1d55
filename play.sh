#!/bin/sh
# Собирает игру, запускает замену сервера рекордов (stubs/server) и игру в окне MicroEmulator
# со шрифтом телефона (stubs/phone).
# Игра обращается к http://hiscores.example/hi/hiserv.php: JVM эмулятора отправляет запрос
# через http.proxyHost на замену сервера на этой машине (порт - HISERV_PORT, по умолчанию 8089).
set -e
cd "$(dirname "$0")"
PORT=${HISERV_PORT:-8089}
mvn -q compile dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/classpath.txt
java stubs/server/HiServ.java "$PORT" &
SERVER=$!
trap 'kill $SERVER' EXIT
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -cp "$(cat target/classpath.txt):target/classes:stubs/phone" \
	org.microemu.app.Main --device org/microemu/device/default/nokia-font.xml --propertiesjad sniper.jad App
