package com.norteto.dask.cloud2ecr.core.model;

/**
 * Result of notifying the hotel system (HotelPort); no port implementation fills it yet.
 */
public class HotelResult {
}
