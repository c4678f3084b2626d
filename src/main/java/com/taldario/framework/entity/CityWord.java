/*
 * Pairs a word string with a list of City objects, both held by reference.
 */
package com.taldario.framework.entity;

import java.util.ArrayList;

/**
 * 城市词条
 */
public class CityWord {

    public String word;
    public ArrayList<City> city;

    public CityWord(String word, ArrayList<City> city) {
        this.word = word;
        this.city = city;
    }
}
