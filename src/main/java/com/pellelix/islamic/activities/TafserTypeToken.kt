/*
 * Captures the generic List<Tafser?> type so Gson can deserialize fetched lists.
 */
package com.pellelix.islamic.activities

import com.google.gson.reflect.TypeToken
import com.pellelix.islamic.models.Tafser

class TafserTypeToken : TypeToken<List<Tafser?>?>()
