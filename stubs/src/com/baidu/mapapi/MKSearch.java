package com.baidu.mapapi;

/**
 * Stand-in for the Baidu map SDK search service: the app only creates it, so it holds nothing.
 */
public class MKSearch {
}
