/*
 * Describes shared content, which is files by default or a link after setLink.
 */
package com.obrorio.well_message.event

import com.obrorio.well_message.bean.FileBean

import o.a.b.a.o_2

class DataShareEvent(list: ArrayList<FileBean>?) {
    val id: String = o_2.a()
    var type = "file"
    val files = list
    var content: String? = null
    var source: String? = null
        private set

    /**
     * Sets type to link and stores the text. Files stay unchanged.
     */
    fun setLink(content: String?) {
        this.type = "link"
        this.content = content
    }
}
