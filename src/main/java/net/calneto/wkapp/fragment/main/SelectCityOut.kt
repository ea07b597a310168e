package net.calneto.wkapp.fragment.main

/**
 * SelectCityActivity's foreign cities: the same rows and picking as SelectCityIn.
 */
class SelectCityOut : SelectCityIn()
