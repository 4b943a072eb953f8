package com.example.gpsmapcamera

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

// Esri's ArcGIS Online map services; their tile addresses run zoom/row/column (z/y/x)
object ArcGisTileSources {
    val WORLD_IMAGERY: OnlineTileSourceBase = arcGisTileSource("World_Imagery", ".jpg")
    val WORLD_BOUNDARIES_AND_PLACES: OnlineTileSourceBase =
        arcGisTileSource("Reference/World_Boundaries_and_Places", ".png")

    private fun arcGisTileSource(service: String, imageEnding: String) = object : OnlineTileSourceBase(
        "ArcGIS_" + service.substringAfterLast('/'),
        3,
        19,
        256,
        imageEnding,
        arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/$service/MapServer/tile/")
    ) {
        override fun getTileURLString(pMapTileIndex: Long): String {
            return baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
                MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
        }
    }
}
