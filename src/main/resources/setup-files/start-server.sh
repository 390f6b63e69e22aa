#!/bin/sh
# Starts Aussom-Server with config.yaml and the apps in apps/. Jars in lib/ join the class path.
cd "$(dirname "$0")" || exit 1
exec java -Daussomserver.key=__AUSSOM_KEY__ \
    -Djava.system.class.loader=com.jalsalix.aussomserver.AussomServerClassLoader \
    -cp "__AUSSOM_JAR__:lib/*" com.jalsalix.aussomserver.Main -s -cf config.yaml -ad apps "$@"
