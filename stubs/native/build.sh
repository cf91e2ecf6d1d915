#!/usr/bin/env bash
# Builds the native libraries' stand-ins into the folder given, under the file names JNA looks for on Linux.
set -euo pipefail
here=$(dirname "$0")
lib=$1/liblib
mkdir -p "$lib/lcc" "$lib/lgsx" "$lib/rcp" "$lib/e57" "$lib/nctech"
build() { gcc -shared -fPIC -O2 -std=c99 -o "$@"; }
build "$lib/lcc/LCC.so" -DGAUSSIAN "$here/records.c"
build "$lib/lcc/GaussForge.so" -DGAUSSIAN "$here/records.c"
build "$lib/lgsx/LGSxDLL.so" "$here/records.c"
build "$lib/rcp/RCPLibrary.so" "$here/records.c"
build "$lib/e57/libE57Java.dylib.so" "$here/e57.c"
build "$lib/nctech/NCTechDLL.so" "$here/nctech.c"
