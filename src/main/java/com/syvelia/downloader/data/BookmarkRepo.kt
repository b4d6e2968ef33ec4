/*
 * A thin process-wide wrapper that forwards every bookmark read and write to the BookmarkDao given
 * on the first getInstance call.
 */
package com.syvelia.downloader.data

import androidx.lifecycle.LiveData

class BookmarkRepo private constructor(private val bookmarkDao: BookmarkDao) {

     /**
      * Custom getter: each read of this property asks the DAO again and returns a new LiveData
      * object.
      */
     val bookMark: LiveData<List<Bookmark>>
        get() = bookmarkDao.getBookMark()

    suspend fun isBookmarked(siteUrl: String) = bookmarkDao.isBookmarked(siteUrl)

    suspend fun insert(bookmark: Bookmark) = bookmarkDao.insert(bookmark)

    suspend fun deleteAllBookmark() = bookmarkDao.deleteAllBookmark()

    suspend fun delete(siteUrl: String) = bookmarkDao.delete(siteUrl)


    companion object {
        // For Singleton instantiation
        @Volatile
        private var instance: BookmarkRepo? = null

        // The dao argument is used only on the first call. Later calls return the existing repo
        // and ignore the dao they pass.
        fun getInstance(bookmarkDao: BookmarkDao): BookmarkRepo {
            return instance ?: synchronized(this) {
                instance ?: BookmarkRepo(bookmarkDao).also { instance = it }
            }
        }
    }
}
