#!/bin/bash
# Builds the plug-in and starts the Eclipse IDE workbench with it and the stand-ins installed, on
# the workspace folder ${WORKSPACE:-target/workspace} and the display $DISPLAY.
# "./start.sh test" starts it with the tests instead, on a new workspace: they run, it exits.
set -e
cd "$(dirname "$0")"
JDK='JAVA_VERSION="(2[1-9]|[3-9][0-9])'
grep -qE "$JDK" "$JAVA_HOME/release" 2>/dev/null || export JAVA_HOME=$(dirname $(grep -lE "$JDK" /usr/lib/jvm/*/release | head -1))
mvn -q -B package
D=$PWD/target R=$PWD/target/runtime
rm -rf $R && mkdir -p $R/configuration
bundles=

# Makes bundle $1, version $2, from the plain jars $3...; its packages are exported at $2 except
# org.w3c.css.sac, which Eclipse imports at 1.3.0.
wrap() {
	local n=$1 b=$R/$1 v=$2; shift 2
	mkdir -p $b/META-INF && cp "$@" $b/
	printf 'Bundle-ManifestVersion: 2\nBundle-SymbolicName: %s\nBundle-Version: %s\nBundle-ClassPath: %s\nDynamicImport-Package: *\nExport-Package: %s\n' \
		$n $v "$(cd $b && ls *.jar | paste -sd,)" \
		"$(for j; do unzip -Z1 $j; done | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . |
			sed "s/^org.w3c.css.sac.*/&;version=1.3.0/;t;s/$/;version=$v/" | paste -sd,)" > $b/META-INF/MANIFEST.MF
	bundles+=,reference:file:$b
}
wrap org.apache.batik.css 1.19.0 $D/deps/batik-*.jar $D/deps/xmlgraphics-commons-*.jar $D/deps/xml-apis-ext-*.jar
for j in $D/deps/*.jar $D/*.jar; do
	n=$(basename $j)
	case $n in
	batik-* | xmlgraphics-commons-* | xml-apis-* | org.eclipse.osgi-*) ;;
	org.eclipse.equinox.common-* | org.apache.felix.scr-* | org.eclipse.equinox.event-*) bundles+=,reference:file:$j@2:start ;;
	org.eclipse.core.runtime-*) bundles+=,reference:file:$j@start ;;
	*) if unzip -p $j META-INF/MANIFEST.MF | grep -q Bundle-SymbolicName; then bundles+=,reference:file:$j; else wrap ${n%-*} 1.0.0 $j; fi ;;
	esac
done
WS=${WORKSPACE:-$D/workspace}
if [ "$1" = test ]; then
	bundles+=,reference:file:$D/test-classes WS=$D/test-workspace
	rm -rf $WS
fi
printf 'osgi.bundles=%s\nosgi.bundles.defaultStartLevel=4\n' "${bundles#,}" > $R/configuration/config.ini
exec $JAVA_HOME/bin/java -cp $D/deps/org.eclipse.osgi-*.jar org.eclipse.core.runtime.adaptor.EclipseStarter \
	-configuration $R/configuration -data $WS -application org.eclipse.ui.ide.workbench -consoleLog
