package com.taldario.framework.entity;

/**
 * 城市, one entry of a CityWord's list.
 */
public class City {
}
