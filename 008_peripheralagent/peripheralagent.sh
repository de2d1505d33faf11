#!/usr/bin/env bash
# Starts the peripheral agent in the current folder, which holds config/ and gets logs/, and stays
# its parent: exit code 99 (restart from the console) starts it again, any other code ends here.
# Needs ABS_INSTANCE_ID (32 characters or more). Arguments go on to the program.
jar="$(dirname "$0")/../target/peripheralagent.jar"
while true; do
	java -Dlogging.config=file:config/log4j2.properties -jar "$jar" "$@"
	code=$?
	if [ "$code" -ne 99 ]; then
		exit "$code"
	fi
done
