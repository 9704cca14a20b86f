#!/bin/sh
# Maven puts no AAR on a class path. Run in the folder the AARs were copied to: the classes of each
# AAR's classes.jar join the build's classes (the Android test monitor's join the test classes), and
# its R class, which only an app build makes, is written from its R.txt into ../generated-sources/aar-r.
set -e
for a in *.aar; do
  j=${a%.aar}.jar
  d=../classes
  [ "$j" = monitor.jar ] && d=../test-classes
  mkdir -p $d
  unzip -p "$a" classes.jar > "$j"
  unzip -oq "$j" -d $d -x 'META-INF/*'
  if unzip -l "$a" R.txt > /dev/null 2>&1 && [ "$a" != cordova.aar ]; then
    pkg=$(unzip -p "$a" AndroidManifest.xml | tr -s ' \n' '  ' | sed -n 's/.*<manifest [^>]*package="\([^"]*\)".*/\1/p')
    out=../generated-sources/aar-r/$(echo "$pkg" | tr . /)
    mkdir -p "$out"
    unzip -p "$a" R.txt | sort -k2,2 -s | awk -v pkg="$pkg" '
      BEGIN { print "package " pkg ";\npublic final class R {" }
      $2 != type { if (type != "") print "  }"; type = $2; print "  public static final class " type " {" }
      $1 == "int" { print "    public static final int " $3 " = " $4 ";" }
      $1 == "int[]" { v = $0; sub(/^[^{]*/, "", v); print "    public static final int[] " $3 " = " v ";" }
      END { if (type != "") print "  }"; print "}" }' > "$out/R.java"
  fi
done
