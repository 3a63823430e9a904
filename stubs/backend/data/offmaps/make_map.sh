#!/bin/sh
# Makes the sample guide's offline maps from the hand-drawn stand-in data konstanz.osm with
# Debian's osmosis and mapsforge (map writer and AWT renderer):
#   apt-get install osmosis libmapsforge-java && sh make_map.sh
# mygovistare/android_map_mygovistare.map: the mapsforge vector map (served zipped by the vector, scout and guide map servers);
# mygovistare/tiles/Mapnik/<z>/<x>/<y>.png: tiles rendered from it, zoom 10-16 (served by the tile archive server).
# Another guide's map alike, without tiles: sh make_map.sh <osm> <code> <bbox> <start position>, e.g.
#   sh make_map.sh meersburg.osm meersburg 47.6850,9.2600,47.7000,9.2850 47.6937,9.2713
set -e
cd "$(dirname "$0")"
osm=${1:-konstanz.osm} code=${2:-mygovistare} bbox=${3:-47.6500,9.1600,47.6700,9.2000} start=${4:-47.6603,9.1758}
J=/usr/share/java
conf=$(mktemp)
sed "s#^load /usr/share/osmosis/\*.jar#&\\
load $J/mapsforge-map-writer.jar\\
load $J/mapsforge-core.jar\\
load $J/jts-core.jar\\
load $J/trove4j.jar\\
load $J/guava.jar#" /etc/osmosis/plexus.conf > "$conf"
mkdir -p $code
java -cp $J/plexus-classworlds.jar -Dapp.home=/usr/share/osmosis -Dclassworlds.conf="$conf" \
	org.codehaus.classworlds.Launcher \
	--read-xml file=$osm --mapfile-writer file=$code/android_map_$code.map \
	bbox=$bbox map-start-position=$start map-start-zoom=15 type=ram
rm -f "$conf"
[ $# -eq 0 ] || exit 0
rm -rf mygovistare/tiles
java -Djava.awt.headless=true \
	-cp $J/mapsforge-core.jar:$J/mapsforge-map.jar:$J/mapsforge-map-reader.jar:$J/mapsforge-map-awt.jar:$J/mapsforge-themes.jar:$J/kxml2.jar:$J/svgSalamander.jar \
	RenderTiles.java mygovistare/android_map_mygovistare.map mygovistare/tiles 10 16
