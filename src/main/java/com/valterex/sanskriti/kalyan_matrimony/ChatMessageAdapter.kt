package com.valterex.sanskriti.kalyan_matrimony

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.valterex.sanskriti.R

/**
 * Backs a chat list with one ChatMessage per row; the list passed in is used as is, not copied, so
 * outside changes show after the next notifyDataSetChanged.
 */
class ChatMessageAdapter : BaseAdapter {
    var messages: ArrayList<ChatMessage> = ArrayList()
    internal var chatActivity: Activity? = null
    var inflater: LayoutInflater? = null

    constructor(activity: Activity, list: ArrayList<ChatMessage>) {
        messages = list
        chatActivity = activity
        inflater = activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    fun add(chatMessage: ChatMessage) {
        messages.add(chatMessage)
        notifyDataSetChanged() // to render the list we need to notify
    }

    override fun getCount(): Int {
        return messages.size
    }

    /**
     * Returns the position itself, not the ChatMessage; callers must read messages directly.
     */
    override fun getItem(i: Int): Any = i

    override fun getItemId(i: Int) = i.toLong()

    override fun getView(i: Int, view: View?, viewGroup: ViewGroup): View {
        var view = view

        // A fresh holder is built on every call and never stored as a tag, so the view lookups run
        // again for each row, recycled or not.
        var holder = ViewHolder()
        val chatMessage: ChatMessage = messages.get(i)
        //we are getting the data at the position which is i
        //and fill a new ViewHolder with the views of the bubble

        if (view == null) {
            //if the view is null then inflate the layout
            view = inflater!!.inflate(R.layout.chatbubble, null)
        }

        // Views are looked up on recycled rows too, so every field below must be set in both
        // branches or a row keeps the previous message's styling.
        holder.bubbleLayout = view!!.findViewById<RelativeLayout>(R.id.bubble_layout)


        holder.totalLayout = view.findViewById<LinearLayout>(R.id.bubble_layout_parent)

        holder.message = view.findViewById<TextView>(R.id.message_text)
        //set view with the instance of textview (message_text)

        holder.message!!.setText(chatMessage.body)

        holder.dateAndTime = view.findViewById<TextView>(R.id.date_time)

        holder.dateAndTime!!.setText(chatMessage.dateAndTime)

        if (chatMessage.isMine()){

            // This colour is replaced straight away by the background resource on the next line.
            holder.bubbleLayout!!.setBackgroundColor(Color.rgb(209,10,6))

            holder.bubbleLayout!!.setBackgroundResource(R.drawable.bubble2)

            //the layout of all the view gets aligned
            //to the parent's right
            holder.totalLayout!!.setGravity(Gravity.RIGHT)

            holder.dateAndTime!!.setTextColor(Color.BLACK)
            holder.message!!.setTextColor(Color.BLACK)
        }

        else {
            holder.bubbleLayout!!.setBackgroundResource(R.drawable.bubblered)
            //layout_parent gets the
            //parent's left
            holder.totalLayout!!.setGravity(Gravity.LEFT)
            //text color is set to
            //WHITE
            holder.message!!.setTextColor(Color.WHITE)

            holder.dateAndTime!!.setTextColor(Color.WHITE)


        }



        // Never null here: a missing convertView was inflated above.
        return view
    }




    //holds the views of one chat bubble
    class ViewHolder {
        var message: TextView? = null
        var dateAndTime: TextView? = null
        var bubbleLayout: RelativeLayout? = null
        var totalLayout: LinearLayout? = null
    }
}
