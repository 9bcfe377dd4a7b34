/*
 * Holds no state, only the nested SelectionListener, through which callers answer header questions
 * about adapter positions.
 */
package com.jalberix.chat.d

import android.view.View

class SelectionHelper {

    interface SelectionListener {

        fun getHeaderPosition(position: Int): Int

        fun getDateLayoutId(position: Int): Int

        fun bindDateHeader(view: View?, position: Int)

        fun isHeader(position: Int): Boolean
    }
}
