/*
 * Turns GPX text into one list of map coordinates in a single streaming pass with a pull parser.
 * Track points and route points are collected into separate lists, and one of them is chosen only
 * after the whole document has been read.
 */
package fr.calnevik.app

import android.util.Xml
import java.io.IOException
import java.io.StringReader
import org.maplibre.android.geometry.LatLng
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * GPX路線解析ヘルパー。
 *
 * 入力GPXは `<trkpt lat="..." lon="...">` を基本とする。
 * 本クラスはLatLngの並びのみを提供する。
 *
 * 名前空間処理は無効にし、トラック/ルートの `<trkpt>`/`<rtept>` を
 * 要素名から直接拾う実装にとどめる。壊れたXMLでは例外がそのまま投げられる。
 */
internal object GpxParser {
    /**
     * GPX本文から1系統の線をLatLngリストとして返す。
     *
     * - `trkpt` が2点以上あれば「トラック」として採用。
     * - なければ `rtept` が2点以上あれば採用。
     * - どちらも2点未満なら空リスト。
     */
    @Throws(IOException::class, XmlPullParserException::class)
    fun parse(gpxText: String): List<LatLng> {
        // Both kinds are gathered together because the choice between them depends on the final
        // counts.
        val trackPoints = mutableListOf<LatLng>()
        val routePoints = mutableListOf<LatLng>()
        val parser: XmlPullParser = Xml.newPullParser()
        // 名前空間非対応。GPXはたいてい<gpx xmlns="...">を持つが要素名だけ見れば十分。
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(gpxText))
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG) {
                val name = parser.name.substringAfter(":") // "gpx:trkpt"→"trkpt"
                if (name == "trkpt" || name == "rtept") {
                    val lat = parser.getAttributeValue(null, "lat")?.toDoubleOrNull()
                    val lon = parser.getAttributeValue(null, "lon")?.toDoubleOrNull()
                    // A point with a missing, non-numeric or out-of-range coordinate is skipped
                    // without error, so lat="95" never reaches either list.
                    if (lat != null && lon != null && lat in -90.0..90.0 && lon in -180.0..180.0) {
                        val p = LatLng(lat, lon)
                        if (name == "trkpt") trackPoints.add(p) else routePoints.add(p)
                    }
                }
            }
            event = parser.next()
        }
        // Track points win whenever there are at least two, even if route points are more
        // numerous: with two trkpt and five rtept, the two track points are returned.
        return when {
            trackPoints.size >= 2 -> trackPoints
            routePoints.size >= 2 -> routePoints
            else -> emptyList()
        }
    }
}
