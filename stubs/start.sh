#!/usr/bin/env bash
# Starts, in the background, the servers that the program reaches and that this machine lacks,
# each only if its port does not answer yet (so it may be run again):
#   - GreenMail, a real mail server (com.icegreen:greenmail-standalone from Maven Central):
#     SMTP 25, POP3 110, IMAP 143, SMTPS 465, IMAPS 993, POP3S 995 on 127.0.0.1; any login is
#     taken and makes its mailbox; its REST API at http://127.0.0.1:18025/api
#   - the stand-ins of this folder, each a small Python 3 (or single-file Java) server whose file says
#     what it is, and an LDAP directory (UnboundID's in-memory server, LdapDirectory.java).
# The program finds them through the settings of stubs/policies.properties (start.sh writes them
# into Tomcat's context as Policy.<name> parameters; the tests pass them the same way).
# Logs, the fetched jars and a Java trust store with GreenMail's certificate (truststore.p12,
# password changeit): $STUBS_DIR (default /tmp/lanlarex-stubs).
set -e
cd "$(dirname "$0")"
: "${STUBS_DIR:=/tmp/lanlarex-stubs}"
mkdir -p "$STUBS_DIR"

answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
wait_for() { for i in $(seq 1 60); do answers "$1" && return 0; sleep 0.5; done; echo "stubs: port $1 did not open" >&2; return 1; }

# fetches a jar from Maven Central into $STUBS_DIR and prints its path
fetch_jar() {
    local file="$STUBS_DIR/$(echo "$1" | cut -d: -f2)-$(echo "$1" | cut -d: -f3).jar"
    [ -f "$file" ] || mvn -B -q org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy -Dartifact="$1" \
        -DoutputDirectory="$STUBS_DIR" >&2
    echo "$file"
}

# a Python stand-in of this folder: stub <port> <file>
stub() {
    answers "$1" || { nohup python3 "$2" "$1" >"$STUBS_DIR/${2%.py}.log" 2>&1 & wait_for "$1"; }
}

if ! answers 25; then
    GREENMAIL=$(fetch_jar com.icegreen:greenmail-standalone:2.1.13)
    nohup java -Dgreenmail.setup.all -Dgreenmail.hostname=127.0.0.1 -Dgreenmail.auth.disabled \
        -Dgreenmail.api.hostname=127.0.0.1 -Dgreenmail.api.port=18025 -jar "$GREENMAIL" >"$STUBS_DIR/greenmail.log" 2>&1 &
    wait_for 25
fi
stub 18090 sms_gateway.py
stub 9200 elasticsearch.py
# the NemID-style sign-in service: makes its tokens with the program's own token library, under the
# encryption password that webauthenticate.init sets
if ! answers 19110; then
    mkdir -p "$STUBS_DIR/token"
    javac -d "$STUBS_DIR/token" ../001_dk/src/main/java/dk/lanlarex/shared/token/*.java
    PASSWORD=$(grep -o 'setEncryptionPassword("[^"]*")' ../001_dk/src/main/java/dk/p2e/blanket/webauthenticate.java | cut -d'"' -f2)
    nohup java -cp "$STUBS_DIR/token" NemidService.java 19110 "$PASSWORD" >"$STUBS_DIR/nemid.log" 2>&1 &
    wait_for 19110
fi
stub 19111 oauth_providers.py
# the LDAP directory: UnboundID's in-memory directory server with the users and groups of directory.ldif
if ! answers 19112; then
    UNBOUNDID=$(fetch_jar com.unboundid:unboundid-ldapsdk:7.0.6)
    nohup java -cp "$UNBOUNDID" LdapDirectory.java 19112 directory.ldif >"$STUBS_DIR/ldap.log" 2>&1 &
    wait_for 19112
fi
stub 19113 ip_country.py
stub 19150 tsar_repository.py
stub 19151 boot_parameters.py
stub 19130 document_delivery.py
# a trust store for Java with GreenMail's self-signed certificate beside the JDK's: the JVM that
# runs the program takes it (start.sh's CATALINA_OPTS, the mail tests) to reach IMAPS and POP3S
if [ ! -s "$STUBS_DIR/truststore.p12" ]; then
    wait_for 993
    JDK_CACERTS=$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts
    keytool -printcert -rfc -sslserver 127.0.0.1:993 >"$STUBS_DIR/greenmail.pem"
    cp "$JDK_CACERTS" "$STUBS_DIR/truststore.tmp" && chmod u+w "$STUBS_DIR/truststore.tmp"
    keytool -importcert -noprompt -alias greenmail -file "$STUBS_DIR/greenmail.pem" \
        -keystore "$STUBS_DIR/truststore.tmp" -storepass changeit >/dev/null 2>&1
    mv "$STUBS_DIR/truststore.tmp" "$STUBS_DIR/truststore.p12"
fi
