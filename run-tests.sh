#!/usr/bin/env bash
# Builds both modules and runs every test.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B verify
