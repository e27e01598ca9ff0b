#!/usr/bin/env bash
# Stand-in for the page that hosts the loader: after the build (mvn package), signs the loader's
# jar with a key made here (kept in target/, never committed), compiles the module stand-in,
# starts the server stand-in on 127.0.0.1 and runs the loader in IcedTea-Web's javaws from a
# JNLP file that holds the page's parameters. "stubs/start.sh clearAll" adds the clear-all one.
set -eu
cd "$(dirname "$0")/.."
port=${PORT:-8765}
stub=$PWD/target/stub
command -v javaws >/dev/null || { echo "javaws is missing: apt-get install -y icedtea-netx" >&2; exit 1; }
mkdir -p "$stub/module"

[ -f "$stub/keystore" ] || keytool -genkeypair -keystore "$stub/keystore" -storepass stubpass -alias loader \
	-keyalg RSA -dname CN=loader3 -validity 30 >/dev/null 2>&1
jarsigner -keystore "$stub/keystore" -storepass stubpass -signedjar "$stub/loader3.jar" target/loader3-1.0.jar loader >/dev/null
javac -cp target/classes -d "$stub/module" stubs/module/stubmodule/*.java

rm -f "$stub/server.log"
java stubs/Server.java "$port" "$stub/module" > >(tee "$stub/server.log") 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q "^manifest crc" "$stub/server.log" 2>/dev/null; do sleep 0.2; done
echo "server stand-in: pid $server"
crc=$(awk '/^manifest crc/ { print $3 }' "$stub/server.log")

cat > "$stub/loader.jnlp" <<JNLP
<?xml version="1.0" encoding="UTF-8"?>
<jnlp spec="1.0+" codebase="file://$stub/">
	<information><title>loader3</title><vendor>loader3</vendor></information>
	<security><all-permissions/></security>
	<resources><j2se version="1.6+"/><jar href="loader3.jar" main="true"/></resources>
	<applet-desc name="loader3" main-class="loader3.LoaderApplet" width="800" height="400">
		<param name="root" value="stubmodule.Module"/>
		<param name="manifestcrc" value="$crc"/>
		<param name="storagepath" value="stub"/>
		<param name="advfn_url" value="http://127.0.0.1:$port/"/>
		$([ "${1:-}" = clearAll ] && echo '<param name="clearAll" value="true"/>')
	</applet-desc>
</jnlp>
JNLP
javaws -Xnofork -Xtrustall "$stub/loader.jnlp"
