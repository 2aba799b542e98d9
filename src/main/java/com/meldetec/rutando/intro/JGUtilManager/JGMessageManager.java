/*
 * Queues messages and shows them one at a time as alerts, confirmations or toasts through
 * JGTextManager. A message is shown only while an activity is set, ready is true and the manager
 * is not suspended. The callback turns each queued what and data pair into a bundle that describes
 * the dialog, and a null bundle skips that message. showNext shows nothing while showing is
 * nonzero, and showCurrent sets it to 1 when a message is shown. The queue and current message can
 * be saved into a Bundle and restored from one.
 */
package com.meldetec.rutando.intro.JGUtilManager;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.widget.Toast;

import com.meldetec.library.extensions.JGTextManager;

import java.util.ArrayDeque;

public class JGMessageManager {
    /**
     * buildMessageBundle must return the keys read in showCurrent: messageType, messageId,
     * optional messageArgs and, for toasts, messageDuration.
     */
    public interface MessageCallback {
        Bundle buildMessageBundle(Bundle data, int what);
        void onMessageShown(boolean ok, Bundle data);
    }

    /**
     * Parcelable pair of a message code and its data; a presence int is written before the bundle
     * so that null data round-trips as null.
     */
    static class Message implements Parcelable {
        int what;
        Bundle data;

        public Message(int what, Bundle data) {
            this.what = what;
            this.data = data;
        }

        public Message(Parcel in) {
            this.what = in.readInt();
            if (in.readInt() != 0) {
                this.data = in.readBundle(Message.class.getClassLoader());
            }
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.what);
            dest.writeInt(this.data != null ? 1 : 0);
            if (this.data != null) {
                dest.writeBundle(this.data);
            }
        }

        public static final Creator<Message> CREATOR
                = new MessageCreator();
    }

    private DialogInterface.OnClickListener confirmListener = new PositiveClickListener(this);
    private DialogInterface.OnClickListener cancelListener = new NegativeClickListener(this);

    /**
     * Bound to the main looper, so delayed tasks posted here run on the UI thread.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    private Activity activity = null;
    private boolean suspended = false;
    private boolean ready = false;

    int showing = 0;
    private final ArrayDeque<Message> messageQueue = new ArrayDeque<>();
    Message currentMessage = null;
    MessageCallback callback = null;

    /**
     * Locks the queue, so an enqueue from another thread cannot interleave with taking the head.
     * pop takes the first element and add appends to the end, so messages show in arrival order.
     */
    final void showNext() {
        synchronized (messageQueue) {
            if (this.isReady() && !isSuspended() && showing == 0) {
                if (messageQueue.size() > 0) {
                    currentMessage = messageQueue.pop();
                    showCurrent();
                }
            }
        }
    }

    /**
     * With a null bundle the message is dropped and the next one is tried; this nests inside
     * showNext's lock, which is reentrant for the same thread.
     */
    private void showCurrent() {
        if (currentMessage != null && this.callback != null) {
            Bundle info = callback.buildMessageBundle(currentMessage.data, currentMessage.what);
            if (info != null) {
                showing = 1;
                String[] messageParams = info.getStringArray("messageArgs");
                // Message types: 0 alert, 1 confirm, 2 toast
                switch (info.getInt("messageType", 0)) {
                    case 0:
                        if (messageParams == null) {
                            // Alerts register only cancelListener, so dismissing one goes through
                            // the same path as a confirm's negative button.
                            JGTextManager.getInstance().showAlert(info.getString("messageId", ""), this.cancelListener, activity);
                        } else {
                            JGTextManager.getInstance().showTokenAlert(info.getString("messageId", ""), this.cancelListener, activity, messageParams);
                        }
                        break;
                    case 1:
                        if (messageParams == null) {
                            JGTextManager.getInstance().showConfirm(info.getString("messageId", ""), this.confirmListener, this.cancelListener, activity);
                        } else {
                            JGTextManager.getInstance().showTokenConfirm(info.getString("messageId", ""), this.confirmListener, this.cancelListener, activity, messageParams);
                        }
                        break;
                    case 2:
                        // A duration above 1000 ms chooses LENGTH_LONG, and 1000 or less,
                        // including a missing key, chooses LENGTH_SHORT. For example, 1500 gives
                        // long and no key gives short.
                        int duration = info.getInt("messageDuration", 1000) > 1000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
                        if (messageParams == null) {
                            JGTextManager.getInstance().showToast(info.getString("messageId", ""), this.activity, duration);
                        }
                        else {
                            JGTextManager.getInstance().showTokenToast(info.getString("messageId", ""), this.activity, duration, messageParams);
                        }

                        // A toast has no button, so a reset task is posted after the raw
                        // messageDuration in milliseconds, defaulting to 1000.
                        handler.postDelayed(new ResetMessageTask(this), info.getInt("messageDuration", 1000));
                        break;
                    default:
                        break;
                }
            }
            else {
                currentMessage = null;
                showNext();
            }
        }
    }

    public void enqueue(int what, Bundle data) {
        synchronized (messageQueue) {
            messageQueue.add(new Message(what,data));
            showNext();
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
        showNext();
    }

    /**
     * savedInstanceState must be non-null. Saved messages are appended after anything already
     * queued, and the restored current message is shown by calling showCurrent directly, which
     * skips the ready, suspended and showing checks in showNext.
     */
    public void restoreState(Bundle savedInstanceState) {
        Parcelable[] parcelables = savedInstanceState.getParcelableArray("messages");
        if (parcelables != null) {
            for (Parcelable p : parcelables) {
                messageQueue.add((Message) p);
            }
        }

        currentMessage = savedInstanceState.getParcelable("currentMessage");
        showCurrent();
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public void setReady(boolean ready) {
        if (this.ready != ready) {
            this.ready = ready;
            showNext();
        }
    }

    public boolean isReady() {
        // Ready requires both the flag and a non-null activity, so setActivity(null) also stops
        // new messages.
        return this.ready && this.activity != null;
    }

    public void saveState(Bundle outState) {
        // Keeps the queue's head-to-tail order, so a restore replays messages in the same order.
        Message[] messages = new Message[messageQueue.size()];
        messageQueue.toArray(messages);
        outState.putParcelableArray("messages", messages);
        outState.putParcelable("currentMessage", currentMessage);
    }

    /**
     * Only a real change triggers showNext, so clearing suspension immediately shows the next
     * waiting message.
     */
    public void setSuspended(boolean suspended) {
        if (this.suspended != suspended) {
            this.suspended = suspended;
            showNext();
        }
    }

    public boolean isSuspended() {
        return this.suspended;
    }
}
