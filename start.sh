#!/usr/bin/env bash
# Builds the war and runs it in Tomcat 9 (fetched from Maven Central by the build and unpacked
# under target/, with the MySQL JDBC driver in its lib) in the foreground:
#   http://localhost:8080/LanlaRex/login
# Tomcat's instance folder (CATALINA_BASE) is tomcat-base/, so that `mvn clean` keeps it.
#
# First start, install mode: while tomcat-base/conf/Catalina/localhost/LanlaRex.xml holds no
# datasource, it is written with the Install.* context parameters and Tomcat is started once: the
# application creates the schemas tslive, tstest and tsbase on the database at DB_HOST (as
# DB_USER/DB_PASSWORD), its own database user, the tables from its sql scripts, sets the admin's
# password and e-mail (user "admin"), and writes that file with the JNDI pools. Tomcat is then
# restarted with it. Settings (environment): DB_HOST, DB_USER, DB_PASSWORD, ADMIN_PASSWORD,
# ADMIN_EMAIL; APP (the context name, default LanlaRex: another name gives other schemas) and
# HTTP_PORT (default 8080; the shutdown port is HTTP_PORT-75), for a second instance beside one;
# TOMCAT_BASE (default tomcat-base/), for a second Tomcat on the same installation (README).
#
# Every start also starts the servers of stubs/start.sh (the mail server and the stand-ins) and
# writes the settings of stubs/policies.properties into the context as Policy.<name> parameters.
set -e
cd "$(dirname "$0")"
: "${DB_HOST:=127.0.0.1}" "${DB_USER:=root}" "${DB_PASSWORD:=}" "${ADMIN_PASSWORD:=admin}" "${ADMIN_EMAIL:=admin@localhost}"
: "${APP:=LanlaRex}" "${HTTP_PORT:=8080}"
mvn -q -DskipTests package
bash stubs/start.sh
STUBS=$PWD/stubs/policies.properties
export CATALINA_HOME=$(ls -d "$PWD"/target/apache-tomcat-9.*) CATALINA_BASE=${TOMCAT_BASE:-$PWD/tomcat-base}
# the JVM trusts the mail server's self-signed certificate (IMAPS, POP3S), kept by stubs/start.sh
TRUST=${STUBS_DIR:-/tmp/lanlarex-stubs}/truststore.p12
[ ! -f "$TRUST" ] || export CATALINA_OPTS="$CATALINA_OPTS -Djavax.net.ssl.trustStore=$TRUST -Djavax.net.ssl.trustStorePassword=changeit"
export CATALINA_PID=$CATALINA_BASE/temp/tomcat.pid
CONTEXT=$CATALINA_BASE/conf/Catalina/localhost/$APP.xml
mkdir -p "$CATALINA_BASE"/{logs,temp,work,webapps} "$(dirname "$CONTEXT")"
[ -f "$CATALINA_BASE/conf/server.xml" ] || cp -r "$CATALINA_HOME"/conf/* "$CATALINA_BASE/conf/"
sed -i -E "s/port=\"[0-9]+\" shutdown=/port=\"$((HTTP_PORT - 75))\" shutdown=/; s/Connector port=\"[0-9]+\" protocol=\"HTTP/Connector port=\"$HTTP_PORT\" protocol=\"HTTP/" \
    "$CATALINA_BASE/conf/server.xml"
rm -rf "$CATALINA_BASE/webapps/$APP"
cp target/LanlaRex.war "$CATALINA_BASE/webapps/$APP.war"
# the application writes its datasource file relative to the working directory
cd "$CATALINA_BASE"
if ! grep -qs jdbc/LanlaRexLive "$CONTEXT"; then
    cat > "$CONTEXT" <<XML
<?xml version="1.0" encoding="UTF-8"?>
<Context>
  <Parameter name="Install.Active" value="true"/>
  <Parameter name="Install.DatabaseHostname" value="$DB_HOST"/>
  <Parameter name="Install.DatabaseUsername" value="$DB_USER"/>
  <Parameter name="Install.DatabasePassword" value="$DB_PASSWORD"/>
  <Parameter name="Install.ServerHostname" value="$DB_HOST"/>
  <Parameter name="Install.AdminPassword" value="$ADMIN_PASSWORD"/>
  <Parameter name="Install.AdminEmail" value="$ADMIN_EMAIL"/>
</Context>
XML
    echo "First start: install mode (log: tomcat-base/logs/catalina.out)"
    bash "$CATALINA_HOME/bin/catalina.sh" start
    for i in $(seq 1 150); do grep -qs jdbc/LanlaRexLive "$CONTEXT" && break; sleep 2; done
    bash "$CATALINA_HOME/bin/catalina.sh" stop 20 -force
    grep -qs jdbc/LanlaRexLive "$CONTEXT" || { echo "install mode did not write $CONTEXT"; exit 1; }
    echo "Installed; restarting with the datasources"
    FIRST=1
fi
# the stand-ins' settings, anew at each start
{ grep -v -e 'name="Policy\.' -e '</Context>' "$CONTEXT"
  grep -v '^#' "$STUBS" | grep = | while IFS= read -r line; do name=${line%%=*} value=${line#*=} # a value may end with =
      value=${value//&/\&amp;}; value=${value//\"/\&quot;}; value=${value//</\&lt;}
      echo "  <Parameter name=\"Policy.$name\" value=\"$value\"/>"
  done
  # the file indexing service of this same Tomcat (the fileindexing servlet)
  echo "  <Parameter name=\"Policy.fulltextFileHandlerURL\" value=\"http://127.0.0.1:$HTTP_PORT/$APP/fileindexing\"/>"
  # the port of the links the program builds (mails, WebDAV, XSD/WADL addresses, the app store)
  echo "  <Parameter name=\"Policy.applicationlPort\" value=\"$HTTP_PORT\"/>"
  echo '</Context>'; } > "$CONTEXT.new"
mv "$CONTEXT.new" "$CONTEXT"
# The first boot after install writes the settings' rows (systempolicy) that the Policy.<name>
# parameters override: boot once more, so that they take effect from the start that follows.
if [ -n "${FIRST:-}" ]; then
    LOG=$CATALINA_BASE/logs/catalina.out; SEEN=$(cat "$LOG" 2>/dev/null | wc -l)
    bash "$CATALINA_HOME/bin/catalina.sh" start
    for i in $(seq 1 150); do tail -n +$((SEEN + 1)) "$LOG" | grep -q "Server startup in" && break; sleep 2; done
    bash "$CATALINA_HOME/bin/catalina.sh" stop 20 -force
fi
exec bash "$CATALINA_HOME/bin/catalina.sh" run
