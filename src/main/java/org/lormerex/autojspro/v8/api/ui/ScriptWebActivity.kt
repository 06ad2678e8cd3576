/*
 * Opens a WebView activity for a script and hands it the script's promise, emitters and options
 * through a process-wide map keyed by an integer id, because these objects do not travel in an
 * Intent. start stores the session and launches the activity. onCreate takes the session out,
 * applies the options and resolves the promise with the activity. From then on, each finished page
 * load is emitted as page_finished, and onDestroy releases both emitters.
 */
package org.lormerex.autojspro.v8.api.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import app.core.AppContextHolder
import app.v8.core.V8EventEmitter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import org.lormerex.autojspro.v8.PlutoJS
import org.lormerex.autojspro.v8.util.V8Promise

/**
 * Shows a web page for a script: the options' URL in a WebView, their title and status-bar colour.
 * The script's promise settles with the activity once it is up, and the WebView's page loads reach
 * the script through its emitter.
 */
class ScriptWebActivity : Activity() {
    class WebOptions(val initialUrl: String?, val statusBarColor: Int?, val title: String?)

    private class Session(
        val promise: V8Promise,
        val emitter: V8EventEmitter,
        val syncEmitter: V8EventEmitter,
        val options: WebOptions
    )

    private var session: Session? = null
    lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // remove lets only one activity use each session. Without the extra, getIntExtra gives 0,
        // an id the counter does not hand out until it wraps, so the activity finishes at once.
        val session = sessions.remove(intent.getIntExtra(EXTRA_SESSION, 0)) ?: return finish()
        this.session = session
        webView = WebView(this)
        // page_finished carries the loaded URL as its only argument.
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                session.emitter.emit("page_finished", url)
            }
        }
        setContentView(webView)
        session.options.title?.let { title = it }
        session.options.statusBarColor?.let { window.statusBarColor = it }
        session.options.initialUrl?.let { webView.loadUrl(it) }
        // Resolved only after the view and options are applied, so the script receives an activity
        // that is already set up.
        session.promise.resolve(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        // session stays null when onCreate finished early, and then there is nothing to release.
        session?.run {
            emitter.release()
            syncEmitter.release()
        }
    }

    companion object {
        private const val EXTRA_SESSION = "session"
        /**
         * Written by start on the script's thread and read in onCreate on the main thread, so it
         * has to be concurrent.
         */
        private val sessions = ConcurrentHashMap<Int, Session>()
        private val sessionIds = AtomicInteger()

        /** Opens the activity; the promise resolves with it once it is up. */
        fun start(
            plutoJs: PlutoJS,
            emitter: V8EventEmitter,
            syncEmitter: V8EventEmitter,
            options: WebOptions
        ): V8Promise {
            val promise = V8Promise(plutoJs.host)
            // Ids start at 1: the first start gives 1 and the next gives 2.
            val id = sessionIds.incrementAndGet()
            sessions[id] = Session(promise, emitter, syncEmitter, options)
            val context = AppContextHolder.applicationContext
            context.startActivity(
                Intent(context, ScriptWebActivity::class.java)
                    .putExtra(EXTRA_SESSION, id)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return promise
        }
    }
}
