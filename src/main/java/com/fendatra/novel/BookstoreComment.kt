/*
 * Immutable bookstore comment: user, time text, body text and like count.
 */
package com.fendatra.novel

data class BookstoreComment(val user: String, val time: String, val text: String, val likes: Int)
