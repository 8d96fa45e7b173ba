#!/usr/bin/env bash
# Stand-in for the LDAP server tccheck was written for: UnboundID's in-memory directory server
# over SSL on loopback port 10636, base dc=example,dc=com, one bind DN (as in stubs/server.xml).
# Its key (CN=localhost) and a JKS trust store for tccheck are made here on each run, in stubs/keys/.
# Needs `mvn -B package` first, which fetches the UnboundID jar as a test dependency.
set -e
cd "$(dirname "$0")"
jar=~/.m2/repository/com/unboundid/unboundid-ldapsdk/7.0.6/unboundid-ldapsdk-7.0.6.jar
rm -rf keys && mkdir keys
keytool -genkeypair -keyalg RSA -alias ldap -dname CN=localhost -ext SAN=dns:localhost -validity 30 \
	-keystore keys/server.p12 -storetype PKCS12 -storepass changeit -noprompt
keytool -exportcert -alias ldap -keystore keys/server.p12 -storepass changeit -file keys/server.crt
keytool -importcert -noprompt -alias ldap -file keys/server.crt -keystore keys/truststore.jks -storetype JKS -storepass changeit
exec java -cp "$jar" com.unboundid.ldap.listener.InMemoryDirectoryServerTool --useSSL --port 10636 \
	--keyStorePath keys/server.p12 --keyStorePassword changeit --keyStoreType PKCS12 --baseDN dc=example,dc=com \
	--additionalBindDN cn=admin,dc=example,dc=com --additionalBindPassword secret
