/*
 * Runs a one-to-one chat screen. onCreate reads the partner's details from the launching intent
 * and fills the toolbar. When a partner profile id is present, it posts a history request through
 * GetTotalChatMessages. That task shows a blocking spinner, posts on a worker thread, and back on
 * the UI thread reads chatInitiate into canIntiate, fills a missing partner picture and builds the
 * ChatMessageAdapter that becomes the shared chatAdapter. sendButtonPressed validates the text,
 * then either appends and sends the message or shows an upgrade dialog. Navigation away finishes
 * the screen and calls MainActivity.channel with a method name and the partner id.
 */
package com.valterex.sanskriti.kalyan_matrimony

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.os.AsyncTask
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.fasterxml.jackson.databind.JsonNode
import com.valterex.sanskriti.MainActivity
import com.valterex.sanskriti.R
import com.squareup.picasso.Picasso
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Random

class ChatMessageActivity : AppCompatActivity() {

    companion object {
        /**
         * These are shared across instances and outlive the activity; they are cleared on back,
         * up, report and profile navigation and in onDestroy (isOn, and chatAdapter when it is this
         * screen's), so other code reading them sees the chat screen as open only for the current
         * partner.
         */
        var chatAdapter: ChatMessageAdapter? = null

        var isOn: Boolean?=false

        /**
         * Holds the jabberUserName extra of the partner on screen; an empty string means no chat
         * partner is open.
         */
        var currentUser : String? = ""
    }

    /**
     * super finishes the activity, and this only clears currentUser; isOn is cleared later in
     * onDestroy, and no channel method is called, unlike the up arrow.
     */
    override fun onBackPressed() {
        super.onBackPressed()

        ChatMessageActivity.currentUser = ""
    }

    /**
     * Request body rebuilt by internetCheckBeforeApiCall with the keys email, userId and
     * toProfileId.
     */
    internal var jsonParam: JSONObject? = null
    internal var pageView: View? = null
    /**
     * Created in onCreate; sendButtonPressed dereferences it with !!, so it must not run before
     * onCreate.
     */
    private var random: Random? = null
    var toProfileId: String? = null
    var chatUserName: String? = null
    internal var recieverProfilePic: String? = null
    /**
     * Starts false and is set only from the history response, so every send before that response
     * arrives shows the upgrade dialog.
     */
    public var canIntiate = false
    /**
     * Holds the most recent alert so the button callbacks can dismiss it; each new alert replaces
     * the reference.
     */
    internal var alertDialog : AlertDialog? = null

    var userEnteredMessage : EditText? =null
    var loggedin = false

    var loginUser: String? = null
    var passwordUser: String? = null

    internal var isUserOnline : Boolean? = false


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat_message)

        ChatMessageActivity.isOn = true

        userEnteredMessage = findViewById(R.id.messageEditText)
        // Done as the IME action together with a raw plain-text input type gives the keyboard a
        // Done key instead of a newline key.
        userEnteredMessage!!.imeOptions = EditorInfo.IME_ACTION_DONE
        userEnteredMessage!!.setRawInputType(InputType.TYPE_CLASS_TEXT)

        var i = intent
        Log.i("", "to profile pic ====== " +i.getStringExtra("profilePic") )
        recieverProfilePic = i.getStringExtra("profilePic")

        // The same jabberUserName extra is the address that sendButtonPressed sends to.
        ChatMessageActivity.currentUser = i.getStringExtra("jabberUserName")

        val userImg = findViewById<ImageView>(R.id.user_img)

        // The picture is loaded here only when the intent supplies one; otherwise onPostExecute
        // may load one from the server response.
        if (!TextUtils.isEmpty(recieverProfilePic)) {
            Picasso.get().load(recieverProfilePic).into(userImg);
        }


        Log.i("", "to profile name ====== " +i.getStringExtra("profileName") )
        findViewById<TextView>(R.id.userName).text =  i.getStringExtra("profileName")

        findViewById<ImageView>(R.id.logo_img).setOnClickListener { openReport(it) }

        random = Random()

        Log.i("", "to profile Id ====== " +i.getStringExtra("toProfileId"))

        // When this extra is missing, toProfileId stays null; the history request below is then
        // skipped, and openReport, openProfile and openMyPlan only log.
        if (i.getStringExtra("toProfileId")!=null){
            toProfileId= i.getStringExtra("toProfileId");
        }

        // chatUserName becomes the second argument of each ChatMessage built in sendButtonPressed.
        if (!TextUtils.isEmpty(i.getStringExtra("chatUserName"))) {
            Log.i("", "to profile Id ====== " +i.getStringExtra("chatUserName"))
            chatUserName = i.getStringExtra("chatUserName");
        }else{
            Log.i("ChatMessageActivity " , "chatUserName " +i.getStringExtra("chatUserName"))
        }
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        if (supportActionBar != null) {
            supportActionBar?.setDisplayShowTitleEnabled(false)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)
        }

        val inflater = getSystemService(LAYOUT_INFLATER_SERVICE) as LayoutInflater
        pageView = inflater.inflate(R.layout.activity_chat_message, null)

        // History is loaded only when a partner id exists; without it no adapter is created by
        // this screen.
        if(toProfileId!=null) {
            internetCheckBeforeApiCall("https://v2.chatservice.example/api/chatconversationmessage", "history")
        } else{
            Log.d("ChatMessageActivity", "toProfile id is " + toProfileId);
        }

        userImg.setOnClickListener { openProfile(it)  }

        // Keeps the keyboard hidden when the screen opens, even though the message field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Clears the shared companion state before finishing, so other readers stop treating the chat
     * as open, then calls "fromReport" on the channel with the partner id; the final log runs in
     * both branches.
     */
    fun openReport(view: View) {
        if (!TextUtils.isEmpty(toProfileId)) {
            ChatMessageActivity.isOn = false
            ChatMessageActivity.currentUser = ""
            finish()
            MainActivity.channel?.invokeMethod("fromReport", toProfileId)
        } else {
            Log.i("ChatMessageActivity", "toprofile id is null");
        }
        Log.i("ChatMessageActivity", "toprofile id is null" + toProfileId);
    }

    /**
     * Same sequence as openReport, but calls the "profileId" method.
     */
    fun openProfile(view:View){
        if (!TextUtils.isEmpty(toProfileId)) {
            ChatMessageActivity.isOn = false
            ChatMessageActivity.currentUser = ""
            finish()
            MainActivity.channel?.invokeMethod("profileId", toProfileId)
        } else {
            Log.i("ChatMessageActivity", "toprofile id is null");
        }
        Log.i("ChatMessageActivity", "toprofile id is null" + toProfileId);
    }


    /**
     * The adapter is dropped only if it still belongs to this instance. For example, if a newer
     * chat screen has already built its own adapter, chatAdapter.chatActivity points there and is
     * kept.
     */
    override fun onDestroy() {
        super.onDestroy()
        ChatMessageActivity.isOn = false
        if (chatAdapter?.chatActivity == this) chatAdapter = null
        Log.i("ChatMessageActivity" , "onDestroy called")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow clears the shared state, finishes and calls "back" with an empty
        // argument; the super result is still returned.
        if (item.itemId == android.R.id.home) {
            ChatMessageActivity.isOn = false
            ChatMessageActivity.currentUser = ""
            finish()
            MainActivity.channel?.invokeMethod("back", "")
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onStop() {
        super.onStop()

        Log.i("ChatMessageActivity" , "onStop called")

    }

    fun sendButtonPressed(view: View) {
        Log.i("ChatMessageActivity", "is user allowed to initiate chat " + canIntiate)

        // The no-message label is hidden first, even when the checks below reject the text.
        val noMessgetxt = findViewById<TextView>(R.id.no_msg_txt)
        if (noMessgetxt.visibility==View.VISIBLE){
            Log.i("ChatMessageActivity"," Txt is visible so hided")
            noMessgetxt.visibility = View.GONE

        }

        if(TextUtils.isEmpty(userEnteredMessage?.text)){

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Alert")
            builder.setMessage("Please Enter a valid text to send.")
            // add a button
            builder.setPositiveButton("Cancel", DialogInterface.OnClickListener { di, which ->
                dismissEmptyMessageAlert(di, which)
            })
            alertDialog = builder.create()
            alertDialog!!.show()
            return
        }

        // Only a leading space is rejected: " hi" shows the alert, while "hi " is sent as typed.
        if(userEnteredMessage?.text.toString().startsWith(" ")){

            val builder = AlertDialog.Builder(this)
            builder.setTitle("Alert")
            builder.setMessage("Please Enter a valid text to send.")
            // add a button
            builder.setPositiveButton("Cancel", DialogInterface.OnClickListener { di, which ->
                dismissLeadingSpaceAlert(di, which)
            })
            alertDialog = builder.create()
            alertDialog!!.show()
            return
        }

        if (canIntiate){

            // The chatUserId extra becomes the recipient field of the local message, while the
            // network send below uses jabberUserName.
            val toName = intent.getStringExtra("chatUserId")

        // The id is the decimal text of a random number from 0 to 999, for example "417"; the last
        // argument is an empty date that the next line replaces.
        val chatMessage = ChatMessage(
                toName.toString(),
                chatUserName.toString(),
                userEnteredMessage?.text.toString(),
                "" + random!!.nextInt(1000),
                true,
                "")
        // Stamps the local message with the pattern "d MMM yyyy HH:mm:ss" from the two getters
        // below.
        chatMessage.dateAndTime = currentDate + " " + currentTime
        // The body is read before the field is cleared on the next line; the send below reads
        // chatMessage.body because the field is empty by then.
        chatMessage.body = userEnteredMessage?.text.toString()
        chatMessage.isMine = true
        userEnteredMessage?.setText("")

            Log.i("ChatMessageActivity", "SENDING MESSAGE .....")

            Log.i("ChatMessageActivity", "User status while sending message : " + isUserOnline!!)

            val userName = intent.getStringExtra("jabberUserName")
            // The message goes to the jabber name, not chatUserId. The local list is updated even
            // when chatConnection is null and nothing is sent.
            MainActivity.chatConnection?.sendMessage(userName.toString(), chatMessage.body.toString())

            // The !! depends on onPostExecute, which sets canIntiate to true only in the same pass
            // that creates chatAdapter.
            chatAdapter!!.add(chatMessage)
        }else{

            // With canIntiate false, Upgrade leads to openMyPlan and Cancel only closes the
            // dialog.
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Upgrade")
            builder.setMessage("Please Upgrade your profile to chat!")
            // add a button

            builder.setPositiveButton("Upgrade", DialogInterface.OnClickListener { di, which ->
                openMyPlan(di, which)
            })

            builder.setNegativeButton("Cancel", DialogInterface.OnClickListener { di, which ->
                dismissUpgradeAlert(di, which)
            })

            alertDialog = builder.create()
            alertDialog!!.show()
        }
    }

    /**
     * Closes the stored alertDialog; the dialog and which arguments are not read, and
     * dismissLeadingSpaceAlert and dismissUpgradeAlert do the same.
     */
    fun dismissEmptyMessageAlert(dialog: DialogInterface, which: Int) {
        alertDialog!!.dismiss()

    }
    fun dismissLeadingSpaceAlert(dialog: DialogInterface, which: Int) {
        alertDialog!!.dismiss()

    }

    /**
     * Unlike openReport, this leaves isOn and currentUser as they are before finishing; onDestroy
     * later clears isOn only.
     */
    fun openMyPlan(dialog: DialogInterface, which: Int) {
        if (!TextUtils.isEmpty(toProfileId)) {
            finish()
            MainActivity.channel?.invokeMethod("myplan", toProfileId)
        } else {
            Log.i("ChatMessageActivity", "toprofile id is null");
        }
    }

    fun dismissUpgradeAlert(dialog: DialogInterface, which: Int) {
        alertDialog!!.dismiss()

    }

    /**
     * Builds the request body from the intent extras and the partner id, then starts the history
     * task; requestFor is not read here.
     */
    fun internetCheckBeforeApiCall(apiPath: String, requestFor: String) {
        jsonParam = JSONObject()
        jsonParam!!.put("email", intent.getStringExtra("userName"))
        jsonParam!!.put("userId", intent.getStringExtra("chatUserId"))


        // The local copy shadows the field, so the stripped id goes only into the request; the
        // report, profile and plan calls still pass the id as received.
        var toProfileId : String?= toProfileId

        // The !! relies on onCreate calling this only with a non-null id. replace removes every
        // "KM", so "KM1234" becomes "1234".
        if (toProfileId!!.contains("KM")) {
            toProfileId = toProfileId.replace("KM", "")
        }
        Log.i("", "To id ====> "+ toProfileId)

        jsonParam!!.put("toProfileId", toProfileId)

        GetTotalChatMessages(this@ChatMessageActivity, apiPath, jsonParam!!).execute()
    }

    /**
     * Both formatters use the default locale and are called only from the UI thread in
     * sendButtonPressed.
     */
    private val dateFormat = SimpleDateFormat("d MMM yyyy")
    /**
     * Each read formats the current moment, so two separate reads a second apart can differ.
     */
    val currentDate: String
        get() {
        val cldr = Calendar.getInstance()
        val today = cldr.time
        return dateFormat.format(today)
    }

    private val timeFormat = SimpleDateFormat("HH:mm:ss")
    val currentTime: String
        get() {
        val cldr = Calendar.getInstance()
        val today = cldr.time
        return timeFormat.format(today)
    }


   /**
    * The task is an inner class so that onPostExecute can reach findViewById, canIntiate,
    * recieverProfilePic and the shared chatAdapter. onPreExecute and onPostExecute run on the UI
    * thread, and doInBackground runs on a worker thread.
    */
   inner class GetTotalChatMessages(private val context: Context, apiPath: String, request: JSONObject) : AsyncTask<String, Void, JsonNode>() {

        private var progressDialog: ProgressDialog? = null
        private var apiPath: String? = apiPath
        private var request: JSONObject? = request

        override fun onPreExecute() {

            progressDialog = ProgressDialog(context)
            progressDialog!!.setMessage("Loading Message History...")
            progressDialog!!.show()
            progressDialog!!.setProgressStyle(ProgressDialog.STYLE_SPINNER)
            // The spinner cannot be cancelled, so the screen stays blocked until onPostExecute
            // dismisses it, including after a failed request.
            progressDialog!!.setCanceledOnTouchOutside(false)
            progressDialog!!.setCancelable(false)

        }

        /**
         * The vararg params are ignored; the path and body come from the constructor.
         */
        override fun doInBackground(vararg params: String): JsonNode? {

            var response: JsonNode? = null

            val apiPostApiRequest = ApiPostConnectionResponse()
            try {
                Log.i("", "Request paramaters for Chat Message Fragment  *** " + request!!)
                // Any exception is logged and null is returned, which onPostExecute leaves to its
                // else branch.
                response = apiPostApiRequest.getJsonResponse("", apiPath.toString(), request)

            } catch (e: Exception) {
                Log.e(GetTotalChatMessages::class.java.simpleName, "Exception parsing JSON in Online now  page ", e)

            }

            return response

        }

        /**
         * For an object response, size counts its fields, so an empty object {} is treated like a
         * failure.
         */
        override fun onPostExecute(results: JsonNode?) {
            if (this.progressDialog!!.isShowing) {
                this.progressDialog!!.dismiss()
            }
            Log.i("", "Responce" + results)
            // A failed request (doInBackground returns null after logging the exception) reaches
            // the else branch and leaves the screen open.
            if (results != null && results.size() > 0) {
                // toBoolean gives true only for "true" in any letter case; any other text leaves
                // sending disabled.
                val initiate = results["chatInitiate"].asText()
                canIntiate = initiate.toBoolean()


                Log.i("ChatMessageActivity", "canIntiate ${canIntiate}")

                // conversationList may be an array, a single object or absent, and each case is
                // handled below.
                var chatList = results["conversationList"]

                // The server's picture is used only when the intent carried none.
                if (TextUtils.isEmpty(recieverProfilePic)) {
                    recieverProfilePic = if (results["profilePic"] != null) results["profilePic"].asText() else ""
                    Log.i("TAG", "Profile pic received from server")
                    val userImg = findViewById<ImageView>(R.id.user_img)
                    if (!TextUtils.isEmpty(recieverProfilePic)) {
                        Picasso.get().load(recieverProfilePic).into(userImg);
                    }
                }

                var arr = arrayListOf<ChatMessage>()

                if (chatList != null) {
                    val noMessgetxt = findViewById<TextView>(R.id.no_msg_txt)

                    // An empty list shows the no-message label, which the first send hides again.
                    if (chatList.size() == 0) {
                        noMessgetxt.visibility = View.VISIBLE
                    } else if (chatList.size() > 0) {

                        if (chatList.isArray) {
                            for (node in chatList) {
                                // Missing keys become empty strings. A from value of "Y" or "y"
                                // marks the message as the user's own, and the raw from value also
                                // fills the fourth constructor argument. For example,
                                // {"message":"hi","from":"Y"} gives an own message with an empty
                                // date.
                                val chatMsg = if (node["message"] != null) node["message"].asText() else ""
                                val userWhoSentMsg = if (node["from"] != null) node["from"].asText() else ""
                                val date = if (node["date"] != null) node["date"].asText() else ""
                                val isCurrentUser = userWhoSentMsg.equals("Y", ignoreCase = true)
                                arr.add(ChatMessage("", "", chatMsg, userWhoSentMsg, isCurrentUser, date))
                            }
                        } else {

                            // A non-array conversationList is read as one message with the same
                            // field rules.
                            val chatMsg = if (chatList["message"] != null) chatList["message"].asText() else ""
                            val userWhoSentMsg = if (chatList["from"] != null) chatList["from"].asText() else ""
                            val date = if (chatList["date"] != null) chatList["date"].asText() else ""
                            val isCurrentUser = userWhoSentMsg.equals("Y", ignoreCase = true)
                            arr.add(ChatMessage("", "", chatMsg, userWhoSentMsg, isCurrentUser, date))

                        }

                    }
                }

                val msgListView = findViewById<ListView>(R.id.msgListView)
                // The adapter is created even when the response carries no conversationList, so
                // sendButtonPressed adds to this screen's list and not an earlier screen's.
                chatAdapter = ChatMessageAdapter(this@ChatMessageActivity, arr)
                msgListView.adapter = chatAdapter

            } else {
                Log.i("", "Request paramaters for Chat Message Fragment  *** " + request!!)
            }



        }

    }


}
