/*
 * Contract for storing keyword lists: fetching, creating, renaming and deleting lists, and adding
 * or removing keywords within one list, addressed by list id. Every operation returns a Flow of
 * Resource wrapping its result, and deletions carry Unit.
 */
package ai.garvozo.feature.keywords.data

import ai.garvozo.feature.data.Resource
import kotlinx.coroutines.flow.Flow

interface KeywordListsRepository {

    fun fetchLists(): Flow<Resource<List<KeywordListDto>>>

    fun createList(name: String): Flow<Resource<KeywordListDto>>

    fun addKeyword(
        listId: String,
        value: String,
    ): Flow<Resource<KeywordDto>>

    fun deleteList(listId: String): Flow<Resource<Unit>>

    fun deleteKeyword(
        listId: String,
        keywordId: String,
    ): Flow<Resource<Unit>>

    fun updateList(
        listId: String,
        name: String,
    ): Flow<Resource<KeywordListDto>>
}
