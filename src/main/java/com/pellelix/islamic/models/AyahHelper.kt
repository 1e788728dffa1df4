/*
 * Groups the language, mofser and two recitation choices attached to an Ayah.
 */
package com.pellelix.islamic.models

class AyahHelper {
    var language: Language? = null
    var mofser: com.pellelix.islamic.models.Mofser? = null
    var recitation: Recitation? = null
    var recitationTeacher: Recitation? = null
}
