#!/usr/bin/env bash
# Builds the war and runs it in Tomcat 9 (fetched from Maven Central by the build and unpacked
# under target/, with the MySQL JDBC driver in its lib), in the foreground:
#   http://localhost:8080/LanlaRex/login
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests package
TOMCAT=$(ls -d target/apache-tomcat-9.*)
rm -rf "$TOMCAT/webapps/LanlaRex"
cp target/LanlaRex.war "$TOMCAT/webapps/LanlaRex.war"
cd "$TOMCAT"
exec bash bin/catalina.sh run
