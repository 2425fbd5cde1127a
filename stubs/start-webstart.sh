#!/usr/bin/env bash
# Builds the project, starts the stand-in servers (stubs.StubServer; Web Start files and the data
# service on http://localhost:${WEPS_WEBSTART_PORT:-8080}), signs the Web Start jars with a key made
# here and trusts it in IcedTea-Web, then starts WebStartBoot in javaws from the boot JNLP.
# Arguments are WebStartBoot options (added to the boot JNLP's arguments), e.g. -wsUninstall, -wsUninstallAll,
# -wsAddUninstallRuns, -wsClearJavaCache. WEPS_LOCAL_INSTALL=1 opens the distribution folder
# <run>/dist through a file: codebase with -wsInstallLocalServer. JAVAWS_OPTS adds javaws options
# (e.g. -J-Djnlp.WebStartBoot.cacheOnly=true).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
top=$(dirname "$here")
run=${WEPS_STUB_RUN:-$top/target/stub-run}
port=${WEPS_WEBSTART_PORT:-8080}
pass=changeit

(cd "$top" && mvn -q -B package -DskipTests)
mkdir -p "$run"
java -cp "$top/target/classes:$top/target/lib/*" stubs.StubServer "$here" "$run" 443 8092 "$port" > "$run/server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
until grep -q ready "$run/server.log"; do
    kill -0 $server 2>/dev/null || { cat "$run/server.log"; exit 1; }
    sleep 0.2
done

# Jars of the loader beside its JNLP, all Web Start jars signed by a key trusted in IcedTea-Web.
ws="$run/www/javaws"
mkdir -p "$ws/WebStartBoot/1.0/lib"
cp "$top/target/weps-boot.jar" "$ws/WebStartBoot/1.0/"
# IcedTea-Web asks before it runs an all-permissions jar whose manifest does not say so.
printf 'Permissions: all-permissions\n' > "$run/permissions.mf"
jar ufm "$ws/WebStartBoot/1.0/weps-boot.jar" "$run/permissions.mf"
# The certificate -wsUseWepsCert installs: the stand-in servers' own.
res="$run/cert/usda/weru/bootstrap/webstart/Resources"
mkdir -p "$res" && cp "$run/stub.cer" "$res/infosys.ars.usda.gov-symantec.crt"
jar uf "$ws/WebStartBoot/1.0/weps-boot.jar" -C "$run/cert" usda
cp "$top/target/lib/"*.jar "$ws/WebStartBoot/1.0/lib/"
rm -f "$run/sign.p12" "$run/sign.cer"
keytool -genkeypair -alias weps-sign -keyalg RSA -keysize 2048 -validity 30 -dname "CN=WEPS stand-in signer" \
    -keystore "$run/sign.p12" -storetype PKCS12 -storepass $pass
keytool -exportcert -alias weps-sign -keystore "$run/sign.p12" -storepass $pass -file "$run/sign.cer"
find "$ws" -name '*.jar' -exec jarsigner -keystore "$run/sign.p12" -storepass $pass {} weps-sign \; > /dev/null
certs=~/.config/icedtea-web/security/trusted.certs
mkdir -p "$(dirname "$certs")"
keytool -delete -alias weps-stand-in -keystore "$certs" -storepass $pass > /dev/null 2>&1 || true
keytool -importcert -noprompt -alias weps-stand-in -file "$run/sign.cer" -keystore "$certs" -storetype JKS -storepass $pass

boot_dir="$ws/WebStartBoot/1.0"
boot_url="http://localhost:$port/javaws/WebStartBoot/1.0"
extra=("$@")
if [ "${WEPS_LOCAL_INSTALL:-0}" = 1 ]; then
    # The distribution folder: the Web Start files with a file: codebase, and the data the local
    # data service serves from two levels above the launch JNLP.
    rm -rf "$run/dist"
    cp -r "$ws" "$run/dist"
    cp -r "$run/www/csip-weps-dataHandler" "$run/dist/WebStartPackage/"
    find "$run/dist" -name '*.jnlp' -exec sed -i "s#@BASE@/javaws#file://$run/dist#g; s#@BASE@#http://localhost:8085#g" {} \;
    boot_dir="$run/dist/WebStartBoot/1.0"
    boot_url="file://$boot_dir"
    extra+=(-wsInstallLocalServer)
fi
# javaws -arg cannot pass a value that starts with "-": the options go into a copy of the boot JNLP.
name=boot-weps-nrcs.jnlp
if [ ${#extra[@]} -gt 0 ]; then
    lines=""
    for a in "${extra[@]}"; do lines+="    <argument>$a</argument>\n"; done
    sed -e "s#  </application-desc>#$lines  </application-desc>#" -e "s#href=\"$name\"#href=\"boot-weps-nrcs-options.jnlp\"#" \
        "$boot_dir/$name" > "$boot_dir/boot-weps-nrcs-options.jnlp"
    name=boot-weps-nrcs-options.jnlp
fi
javaws -Xnofork ${JAVAWS_OPTS:-} "$boot_url/$name"
