#!/bin/bash
# Builds our own JNI library that stands in for the absent native ODE solver of NativeSolver:
# target/libodesolver-<os.name>-<os.arch>.so (e.g. libodesolver-Linux-amd64.so).
# Needs g++ and libsbml5-dev; fetches libsundials-dev with `apt-get download` (no install) and
# links its static CVODE archive, so the library needs only libsbml at run time.
set -euo pipefail
cd "$(dirname "$0")"
JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -1)}
case "$(uname -m)" in x86_64) ARCH=amd64 ;; aarch64|arm64) ARCH=aarch64 ;; *) ARCH=$(uname -m) ;; esac
mkdir -p target
SUN=target/sundials
if [ ! -e $SUN/.done ]; then
  rm -rf $SUN target/libsundials-dev_*.deb
  (cd target && apt-get download libsundials-dev)
  dpkg -x target/libsundials-dev_*.deb $SUN && touch $SUN/.done
fi
g++ -std=c++17 -O2 -fPIC -shared -fvisibility=hidden -Wall \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" -I$SUN/usr/include \
  odesolver.cpp -o target/libodesolver-$(uname -s | tr -d ' ')-$ARCH.so \
  $SUN/usr/lib/*/libsundials_cvode.a -lsbml -lm -Wl,--exclude-libs,ALL -Wl,-z,defs
echo "built $(ls target/libodesolver-*.so)"
