/*
 * Plays a video from a URL in its own activity: start() puts the URL into the launching intent
 * under "url", and onCreate reads it back and passes it to the player view.
 */
package com.pridato.home.main

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.pridato.home.R
import com.pridato.home.util.LogUtil
import com.potyvideo.library.AndExoPlayerView

import kotlin.jvm.JvmStatic

class PlayerVideoActivity : AppCompatActivity() {
    var andExoPlayerView: AndExoPlayerView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player_video)
        andExoPlayerView = findViewById(R.id.andExoPlayerView)
        val url = intent.getStringExtra("url")
        // Without a "url" extra, no source is set on the player.
        url?.let {
            LogUtil.d("即将播放的连接 = $url")
            andExoPlayerView?.setSource(url)
        }
    }

    companion object{
        /**
         * Lets Java callers write PlayerVideoActivity.start(...) without going through Companion.
         */
        @JvmStatic
        fun start(context: Context,url: String){
            val intent = Intent(context,PlayerVideoActivity::class.java)
            intent.putExtra("url",url)
            context.startActivity(intent)
        }
    }
}
