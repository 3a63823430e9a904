#!/bin/sh
# Makes the sample guide's offline maps from the hand-drawn stand-in data konstanz.osm with
# Debian's osmosis and mapsforge (map writer and AWT renderer):
#   apt-get install osmosis libmapsforge-java && sh make_map.sh
# mygovistare/android_map_mygovistare.map: the mapsforge vector map (served zipped as S12/S13);
# mygovistare/tiles/Mapnik/<z>/<x>/<y>.png: tiles rendered from it, zoom 10-16 (served as S11).
set -e
cd "$(dirname "$0")"
J=/usr/share/java
conf=$(mktemp)
sed "s#^load /usr/share/osmosis/\*.jar#&\\
load $J/mapsforge-map-writer.jar\\
load $J/mapsforge-core.jar\\
load $J/jts-core.jar\\
load $J/trove4j.jar\\
load $J/guava.jar#" /etc/osmosis/plexus.conf > "$conf"
mkdir -p mygovistare
java -cp $J/plexus-classworlds.jar -Dapp.home=/usr/share/osmosis -Dclassworlds.conf="$conf" \
	org.codehaus.classworlds.Launcher \
	--read-xml file=konstanz.osm --mapfile-writer file=mygovistare/android_map_mygovistare.map \
	bbox=47.6500,9.1600,47.6700,9.2000 map-start-position=47.6603,9.1758 map-start-zoom=15 type=ram
rm -f "$conf"
rm -rf mygovistare/tiles
java -Djava.awt.headless=true \
	-cp $J/mapsforge-core.jar:$J/mapsforge-map.jar:$J/mapsforge-map-reader.jar:$J/mapsforge-map-awt.jar:$J/mapsforge-themes.jar:$J/kxml2.jar:$J/svgSalamander.jar \
	RenderTiles.java mygovistare/android_map_mygovistare.map mygovistare/tiles 10 16
