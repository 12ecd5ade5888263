#!/usr/bin/env bash
# Builds both modules and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
# The Azure Blob storage stand-in runs around the whole build; it is stopped also on failure.
bash stubs/azurite/start.sh
trap 'bash stubs/azurite/stop.sh' EXIT
mvn -B verify
