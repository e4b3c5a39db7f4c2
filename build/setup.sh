#!/bin/bash
# Installs what the build and the tests need on Debian 12 (run as root).
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -qq
apt-get install -y -qq aapt android-framework-res sip-tester iputils-ping sox > /dev/null
# PingThread runs the device's /system/bin/ping; here that is Debian's ping (tests ping 127.0.0.1 only).
[ -e /system/bin/ping ] || { mkdir -p /system/bin && ln -s "$(command -v ping)" /system/bin/ping; }
