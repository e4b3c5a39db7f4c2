#!/bin/bash
# Builds the app's JNI library (libtraceroute.so) for this machine from src/main/c.
# Arguments: the build directory, the JDK home.
set -e
target=$1
jdk=$2
ls src/main/c/*.c > /dev/null 2>&1 || exit 0
mkdir -p "$target/native"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -I"$target/native/include" \
    -o "$target/native/libtraceroute.so" src/main/c/*.c
