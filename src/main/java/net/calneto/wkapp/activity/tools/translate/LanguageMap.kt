/*
 * Maps short language codes to display names, with lookups in both directions that fall back to
 * "zh" or "中文" when nothing matches.
 */
package net.calneto.wkapp.activity.tools.translate

import kotlin.text.contains

object LanguageMap {

    private val map = java.util.HashMap<String, String>()

    init {
        map["zh"] = "中文"
        map["en"] = "英语"
        map["fra"] = "法语"
        map["de"] = "德语"
        map["ru"] = "俄语"
        map["spa"] = "西班牙语"
        map["jp"] = "日语"
        map["kor"] = "韩语"
    }

    fun keyForValue(value:String):String{
        var result = "zh"
        for(mutableEntry in map.entries){
            // Matches by substring, not equality. If several names contain the value, the last
            // match in HashMap iteration order wins; for example, "语" occurs in seven of the eight
            // names.
            if(mutableEntry.value.contains(value)){
                result = mutableEntry.key
            }
        }
        return result
    }

    fun valueForKey(key:String):String{
        var result = "中文"
        for(mutableEntry in map.entries){
            if(mutableEntry.key == key){
                result = mutableEntry.value
            }
        }
        return result
    }
}
