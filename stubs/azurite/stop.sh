#!/usr/bin/env bash
# Stops the Azurite that start.sh started, by the process id it wrote to run/azurite.pid.
cd "$(dirname "$0")"
if [ -f run/azurite.pid ]; then
  pid=$(cat run/azurite.pid)
  if kill "$pid" 2>/dev/null; then
    while kill -0 "$pid" 2>/dev/null; do sleep 0.2; done
  fi
  rm -f run/azurite.pid
fi
