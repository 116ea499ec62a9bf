/*
 * Holds the instance count Traffic draws, 400000 unless given.
 */
package studio.rallania.screens

class TrafficStyle(val trafficCount: Int = 400000)
