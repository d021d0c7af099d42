#!/bin/sh
# Starts the program: writes the framework's config.ini from the bundles that the build gathered
# and launches org.eclipse.osgi, through the launcher that exits with the application's code,
# with the application and the product.
# Usage: ./start.sh [workspace folder]   (JVM settings go in JAVA_OPTS; see README)
set -e
cd "$(dirname "$0")"
top=$PWD
jar=target/com.lanronia.talon.rcp-1.0.0.jar
[ -f $jar ] || mvn -B -q package -DskipTests
entries=$(tr ':' '\n' < target/bundles.txt)
osgi=$(echo "$entries" | grep '/org.eclipse.osgi-[^/]*$')
launcher=$(echo "$entries" | grep '/org.eclipse.equinox.launcher-[^/]*$')
bundles=$(echo "$entries" | grep -v '/org.eclipse.\(osgi\|equinox.launcher\)-[^/]*$' | sed 's|^|reference:file:|; s|/org.apache.felix.scr-.*|&@2:start|' | paste -sd, -)
mkdir -p target/configuration
cat > target/configuration/config.ini <<END
osgi.bundles=$bundles,reference:file:$top/target/com.lanronia.talon.rcp-1.0.0-batik.jar,reference:file:$top/src/bundles/intro-help,reference:file:$top/$jar
osgi.bundles.defaultStartLevel=4
osgi.clean=true
END
# The welcome page's actions open their local copies (intro/content/...) from the working directory.
cd target/classes
status=23
while [ $status -eq 23 ]; do # 23: the workbench asked for a restart
  status=0
  java $JAVA_OPTS -Dosgi.framework="file:$osgi" -jar "$launcher" -configuration "$top/target/configuration" -data "${1:-$top/target/workspace}" \
    -application com.lanronia.talon.rcp.application -product com.lanronia.talon.rcp.product -consoleLog || status=$?
done
exit $status
