/*
 * Runs a foreground service whose ongoing notification mirrors three audio states: headphone or
 * speaker routing, microphone mute, and Bluetooth on or off. Headset-plug, Bluetooth adapter-state
 * and ACL connect/disconnect broadcasts update the service's flags. Each change is then pushed to
 * the home-screen widget and the rebuilt notification through updateWidgets or updateNotification.
 * Taps on the notification buttons arrive as broadcasts to the nested receiver, which reaches the
 * running instance through the static service reference set in onCreate and cleared in onDestroy.
 * The service also switches speakerphone and audio mode, toggles microphone mute and applies a
 * loudness gain to the music session; initialize must run first because later calls dereference
 * audioManager and bluetoothAdapter.
 */
package com.sm.enablespeaker.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.appwidget.AppWidgetManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import android.os.Build
import android.os.IBinder
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.common.module.storage.AppPref
import com.sm.enablespeaker.R
import com.sm.enablespeaker.activities.SplashActivity
import com.sm.enablespeaker.widget.AppWidget

import listeners.ConnectionListener
import listeners.HeadsetStateListener
import listeners.SpeakerStateListener
import listeners.VolumeListener
import listeners.WidgetUpdateListener

import receivers.BluetoothStateReceiver
import receivers.HeadsetPlugReceiver

import utils.IdGenerator

/**
 * Implements the listener interfaces so the headset and Bluetooth state receivers can call back
 * into this instance after setListener(this).
 */
class ForegroundService : Service(), ConnectionListener, HeadsetStateListener {

    private lateinit var manager: NotificationManager
    private lateinit var builder: NotificationCompat.Builder
    private lateinit var notificationChannel: NotificationChannel
    private var audioManager:AudioManager?=null
    private var previousAudioMode:Int=0;



    private var loudnessEnhancer: LoudnessEnhancer?=null

    private var volumeListener: VolumeListener?=null
    private var widgetListener: WidgetUpdateListener?=null
    private var headsetReceiver: HeadsetPlugReceiver?=null
    private var notificationButtonReceiver:NotificationButtonClickReceiver?=null
    private var speakerListener:SpeakerStateListener?=null
    private var bluetoothReceiver:BluetoothStateReceiver?=null
    private var bluetoothAdapter:BluetoothAdapter?=null
    private lateinit var bluetoothManager: BluetoothManager
    private var headphoneConnected=false
    private var bluetoothEnabled=false
    /**
     * Cached mute state that drives the notification icon; initSystemServices overwrites the
     * initial true with the system value, and afterwards only setMicrophoneMuted changes it.
     */
    private var microphoneMuted =true

    companion object {
        /**
         * Static handle to the live instance; while it is null, notification taps cannot reach the
         * service.
         */
        var service: ForegroundService? = null
        /**
         * Shared across the process; set by connection callbacks and flipped by the speaker
         * button, then passed to updateWidgets to choose the headphone or speaker icon.
         */
        var isHeadphoneMode=false
    }

     /**
      * A static nested class, so the system can instantiate it from the explicit PendingIntents
      * with no outer instance; that is why it goes through the companion service reference.
      */
     class NotificationButtonClickReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // isHeadphoneMode is false after the speaker is enabled and true after it is disabled.
            // It only flips while a headphone is connected; otherwise the tap just refreshes the
            // widgets and notification.
            if (intent.getIntExtra("speakerHeadphone", 0) == 222) {
                if(isHeadphoneMode){
                    if(service != null && service!!.isHeadphoneConnected()){
                        service?.enableSpeakerphone()
                        isHeadphoneMode=false
                    }
                }else{
                    if(service != null && service!!.isHeadphoneConnected()) {
                        service?.disableSpeakerphone()
                        isHeadphoneMode = true
                    }
                }
                service?.updateWidgets(isHeadphoneMode)
            }

            // Toggles from the cached flag rather than asking AudioManager, then writes the new
            // value back. Example: cached false leads to muteMicrophone (MODE_IN_CALL, mute on),
            // and the flag becomes true so the redrawn icon shows the microphone off.
            if(intent.getIntExtra("microphone",0)==224){
                if(service != null){
                    // The false initial value is always overwritten by one of the two branches
                    // below.
                    var muted=false
                    if(service!!.isMicrophoneMuted()){
                        service?.unmuteMicrophone()
                        muted=false
                    }else{
                        service?.muteMicrophone()
                        muted=true
                    }
                    service!!.setMicrophoneMuted(muted)
                    service?.updateWidgets(isHeadphoneMode)
                }
            }

            // Reads the adapter live to decide the direction. bluetoothEnabled is only changed in
            // initialize and the onBluetoothConnected/Disconnected callbacks, so the icon redrawn
            // here still shows the cached flag until one of those callbacks fires.
            if(intent.getIntExtra("bluetooth",0)==226){
                if(service?.queryBluetoothEnabled() == true){
                    service?.setBluetoothEnabled(false)
                }else{
                    service?.setBluetoothEnabled(true)
                }
                service?.updateWidgets(isHeadphoneMode)
            }
        }

    }

    /**
     * Treats any Bluetooth ACL connection as headphones. On disconnect it falls back to the
     * wired-headset check, so a plugged-in wired headset keeps headphone mode. The bond-state
     * action it is also registered for matches neither branch and is ignored.
     */
    private val bluetoothConnectionReceiver=object:BroadcastReceiver(){
        override fun onReceive(context: Context?, intent: Intent) {
            val action=intent.action
            val device: BluetoothDevice? =intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
            if(BluetoothDevice.ACTION_ACL_CONNECTED == action){
                isHeadphoneMode=true
                headphoneConnected=true

                updateWidgets(isHeadphoneMode)

            }else if(BluetoothDevice.ACTION_ACL_DISCONNECTED == action){
                isHeadphoneMode=false
                headphoneConnected=false

                // Null only if initSystemServices has not run; in that case headphone mode stays
                // false.
                val audioManager = getAudioManager()
                if (audioManager != null) {
                    if (audioManager.isWiredHeadsetOn) {
                        isHeadphoneMode = true
                        headphoneConnected = true

                    }
                }

                updateWidgets(isHeadphoneMode)
            }
        }
    }


    /**
     * Must run before anything that touches audio or Bluetooth. It copies the current system mute
     * state so the first notification matches the device.
     */
    private fun initSystemServices(){
        audioManager=applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        previousAudioMode=audioManager!!.mode
        microphoneMuted=audioManager!!.isMicrophoneMute
        bluetoothManager = getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothAdapter=bluetoothManager.adapter
    }

    /**
     * The LoudnessEnhancer constructor throws when the session id is unusable; returning null here
     * is why applyBooster uses safe calls on the result.
     */
    private fun createLoudnessEnhancer(): LoudnessEnhancer? {
        return try {
            LoudnessEnhancer(MusicService.audioSessionId)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * System services come first because the receivers' callbacks and updateNotification use them.
     * bluetoothEnabled is read before the first notification so its icon is right.
     * headphoneConnected is still false at this point, so the first notification shows the speaker
     * icon.
     */
    private fun initialize(){
        initSystemServices()
        registerHeadsetReceivers()
        registerBluetoothStateReceiver()
        registerBluetoothConnectionReceiver()
        bluetoothEnabled=bluetoothAdapter!!.isEnabled
        updateNotification(headphoneConnected)
    }

    private fun registerHeadsetReceivers(){
        headsetReceiver=HeadsetPlugReceiver()
        // ACTION_HEADSET_PLUG is a sticky broadcast, so the system delivers the last headset
        // intent as soon as the receiver is registered.
        val filter=IntentFilter(Intent.ACTION_HEADSET_PLUG)
        headsetReceiver!!.setListener(this)
        registerReceiver(headsetReceiver,filter)

        notificationButtonReceiver=NotificationButtonClickReceiver()
        // Notification taps reach this class through explicit broadcasts even without this
        // registration; it is registered on the headset filter and unregistered in onDestroy.
        registerReceiver(notificationButtonReceiver,filter)
    }

    private fun registerBluetoothConnectionReceiver(){
        val filter=IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        registerReceiver(bluetoothConnectionReceiver,filter)
    }

    private fun registerBluetoothStateReceiver(){
        bluetoothReceiver=BluetoothStateReceiver()
        bluetoothReceiver!!.setListener(this)
        val filter = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothReceiver,filter)
    }

    fun setSpeakerListener(listener: SpeakerStateListener){
        speakerListener=listener
    }
    fun setHeadphoneConnected(connected:Boolean){
        headphoneConnected=connected
    }

    fun setVolumeListener(listener: VolumeListener){
        this.volumeListener=listener
    }

    fun setMicrophoneMuted(muted:Boolean){
        this.microphoneMuted =muted
    }

    fun setWidgetListener(listener: WidgetUpdateListener){
        widgetListener=listener
    }

    /**
     * Recreates the channel and the whole notification on every call. Re-creating a channel with
     * the same id (the package name) keeps a single channel. The parameter shadows the field and
     * picks only the speaker/headphone icon; the microphone and Bluetooth icons come from fields.
     */
    fun updateNotification(headphoneConnected: Boolean){
        val notificationChannelId = packageName;
        manager=getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            notificationChannel=NotificationChannel(notificationChannelId,getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW)
            notificationChannel.description=getString(R.string.scheduled_notification)
            notificationChannel.enableLights(true)
            notificationChannel.setSound(null,null)
            notificationChannel.lockscreenVisibility=Notification.VISIBILITY_SECRET
            notificationChannel.lightColor= Color.BLUE
            notificationChannel.enableVibration(false)
            notificationChannel.vibrationPattern= longArrayOf(0)
            notificationChannel.setShowBadge(false)
            manager.createNotificationChannel(notificationChannel)
        }

        val intent=Intent(this,SplashActivity::class.java)

        val pendingIntent=PendingIntent.getActivity(this,0,intent,
            PendingIntent.FLAG_IMMUTABLE)
        builder= NotificationCompat.Builder(this,notificationChannelId)

        val notificationLayout=RemoteViews(packageName,R.layout.layout_remoteview_for_notification)

        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setVibrate(longArrayOf(0))
        builder.setPriority(3)
        builder.setOngoing(true)
        builder.setColor(
            ContextCompat.getColor(
                this,
                R.color.colorAccent
            )
        )
        builder.setVisibility(NotificationCompat.VISIBILITY_SECRET)
        builder.setStyle(NotificationCompat.DecoratedCustomViewStyle())
        builder.setWhen(0)
        builder.setAutoCancel(true)

        //region Notification icon update

        if(headphoneConnected){
            notificationLayout.setImageViewResource(R.id.ivSpeakerHeadphoneNotification,R.drawable.ic_headphone_widget)
        }else{
            notificationLayout.setImageViewResource(R.id.ivSpeakerHeadphoneNotification,R.drawable.ic_speaker_widget)
        }
        if(microphoneMuted){
            notificationLayout.setImageViewResource(R.id.ivMicrophoneNotification,R.drawable.ic_microphone_off_widget)
        }else{
            notificationLayout.setImageViewResource(R.id.ivMicrophoneNotification,R.drawable.ic_microphone_on_widget)
        }
        if(bluetoothEnabled){
            notificationLayout.setImageViewResource(R.id.ivBluetoothNotification,R.drawable.ic_bluetooth_on_widget)
        }else{
            notificationLayout.setImageViewResource(R.id.ivBluetoothNotification,R.drawable.ic_bluetooth_off_widget)
        }
        //endregion Notification icon update

        //region Button clicks

        val intentSpeaker=Intent(this,NotificationButtonClickReceiver::class.java)
        // Each button uses its own request code (11, 12, 13). Extras are not part of PendingIntent
        // matching, so with one code the three intents would collapse into one and share the first
        // intent's extras.
        intentSpeaker.putExtra("speakerHeadphone",222)
        notificationLayout.setOnClickPendingIntent(R.id.ivSpeakerHeadphoneNotification,
            PendingIntent.getBroadcast(this,11,intentSpeaker,PendingIntent.FLAG_IMMUTABLE))

        val intentMicrophone=Intent(this,NotificationButtonClickReceiver::class.java)
        intentMicrophone.putExtra("microphone",224)
        notificationLayout.setOnClickPendingIntent(R.id.ivMicrophoneNotification,
            PendingIntent.getBroadcast(this,12,intentMicrophone,PendingIntent.FLAG_IMMUTABLE))

        val intentBluetooth=Intent(this,NotificationButtonClickReceiver::class.java)
        intentBluetooth.putExtra("bluetooth",226)
        notificationLayout.setOnClickPendingIntent(R.id.ivBluetoothNotification,
            PendingIntent.getBroadcast(this,13,intentBluetooth,PendingIntent.FLAG_IMMUTABLE))

        //endregion Button clicks



        builder.setContentIntent(pendingIntent)
        builder.setCustomContentView(notificationLayout)

        // The first call comes from onCreate through initialize, so startForeground promotes the
        // service as soon as it is created; later calls refresh the displayed notification.
        manager.notify(IdGenerator.getNotificationId(),builder.build())
        startForeground(IdGenerator.getNotificationId(),builder.build())
    }

    /**
     * The adapter's result is ignored; the actual state change is reported later through
     * ACTION_STATE_CHANGED, which BluetoothStateReceiver is registered for.
     */
    fun setBluetoothEnabled(enable:Boolean){
        if(enable)
            bluetoothAdapter!!.enable()
        else
            bluetoothAdapter!!.disable()

    }

    /**
     * Callers pass isHeadphoneMode, which picks the headphone or speaker icon. The widget id
     * falls back to 0 when none has been stored.
     */
    fun updateWidgets(headphoneConnected: Boolean){
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val myWidget = AppWidget()
        val widgetId:Int = AppPref.instance.sharedPreferences.getInt("widgetId", 0)
        // A new AppWidget object is created on each call, and the widget is redrawn using the
        // stored id.
        myWidget.updateWidget(this, appWidgetManager, widgetId)
        updateNotification(headphoneConnected)
        // Listeners are optional and are notified only if set through setVolumeListener or
        // setWidgetListener.
        volumeListener?.onModeChanged()
        widgetListener?.refreshMicState()
    }


    override fun onCreate() {
        super.onCreate()
        // Set before initialize so the static reference already exists when newly registered
        // receivers start delivering, including the sticky headset intent.
        ForegroundService.service = this
        initialize()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // After the process is killed the system will not recreate the service by itself.
        return START_NOT_STICKY
    }


    override fun onDestroy() {
        super.onDestroy()
        service = null

        // Resetting boosterValue to 0 means the next applyBooster computes 0 / 100 * 8000 = 0 mB
        // until a new value is stored.
        AppPref.instance.setValue("boosterValue", 0)
        if (loudnessEnhancer != null) {
            loudnessEnhancer!!.setEnabled(false)
            loudnessEnhancer!!.release()
        }
        loudnessEnhancer = null

        // Returns audio to MODE_NORMAL with the speakerphone off and the microphone unmuted, so
        // the device is not left routed or muted after the service stops.
        disableSpeakerphone()
        unmuteMicrophone()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; each call has its own try so one failure does not skip the rest.
        try{
            unregisterReceiver(headsetReceiver)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

        try{
            unregisterReceiver(bluetoothReceiver)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

        try{
            unregisterReceiver(notificationButtonReceiver)
        }catch (ex:Exception){
            ex.printStackTrace()
        }

        try{
            unregisterReceiver(bluetoothConnectionReceiver)
        }catch (ex:Exception){
            ex.printStackTrace()
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
       return null
    }

    /**
     * Uses updateWidgetState instead of updateWidgets, so onModeChanged and refreshMicState are
     * not called on this path.
     */
    override fun onHeadphoneConnected() {
        headphoneConnected=true
        isHeadphoneMode=true
        volumeListener?.onHeadphoneMode()

        updateNotification(headphoneConnected)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val myWidget = AppWidget()
        val widgetId:Int = AppPref.instance.sharedPreferences.getInt("widgetId", 0)
        myWidget.updateWidgetState(headphoneConnected,this, appWidgetManager, widgetId)
    }

    override fun onHeadphoneDisconnected() {
        headphoneConnected=false
        isHeadphoneMode=false
        volumeListener?.onSpeakerMode()
        // Also leaves speakerphone and communication mode when headphones are removed.
        disableSpeakerphone()
        updateNotification(headphoneConnected)
        val appWidgetManager = AppWidgetManager.getInstance(this)
        val myWidget = AppWidget()
        val widgetId:Int = AppPref.instance.sharedPreferences.getInt("widgetId", 0)
        myWidget.updateWidgetState(headphoneConnected,this, appWidgetManager, widgetId)
    }

    /**
     * Updates the cached adapter flag, then redraws the widget and notification with the current
     * mode.
     */
    override fun onBluetoothConnected() {
        bluetoothEnabled=true
        speakerListener?.onBluetoothEnabled()
        updateWidgets( isHeadphoneMode)
    }

    override fun onBluetoothDisconnected() {
        bluetoothEnabled=false
        speakerListener?.onBluetoothDisabled()
        updateWidgets( isHeadphoneMode)
    }


    /**
     * Rebuilds the enhancer on each call so it attaches to the current
     * MusicService.audioSessionId. Example: a stored 50 gives 0.5 * 8000 = 4000 mB; values above
     * 100 give more than 8000, and an unset preference gives 8000.
     */
    fun applyBooster() {
        val booster = AppPref.instance.sharedPreferences.getInt("boosterValue", 100)
        // Booster percentage mapped onto a target gain of up to 8000 mB
        val audioGain = booster / 100f * 8000f
        if (loudnessEnhancer != null) {
            loudnessEnhancer!!.setEnabled(false)
            loudnessEnhancer!!.release()
        }
        loudnessEnhancer = createLoudnessEnhancer()
        try {
            loudnessEnhancer?.setTargetGain(audioGain.toInt())
            loudnessEnhancer?.setEnabled(true)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun setVolume(index:Int){
        // Flag 0 shows no volume UI; the index is a step of STREAM_MUSIC between 0 and the
        // stream's maximum.
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC,index,0)
    }

    fun getAudioManager():AudioManager?{
        return audioManager
    }

    /**
     * Sets the communication mode before turning the speakerphone on; disableSpeakerphone reverses
     * both steps.
     */
    fun enableSpeakerphone(){
        audioManager?.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager?.isSpeakerphoneOn=true
    }

    fun disableSpeakerphone(){
        audioManager?.mode = AudioManager.MODE_NORMAL
        audioManager?.isSpeakerphoneOn=false
    }

    /**
     * Returns the cached flag, which can lag behind queryBluetoothEnabled; that method asks the
     * adapter directly.
     */
    fun isBluetoothEnabled():Boolean{
        return bluetoothEnabled
    }

    fun queryBluetoothEnabled():Boolean{
        return bluetoothAdapter!!.isEnabled
    }

    fun isHeadphoneConnected():Boolean{
        return headphoneConnected
    }

    fun isMicrophoneMuted():Boolean{
        return microphoneMuted
    }

    /**
     * Does not update microphoneMuted, so callers must follow with setMicrophoneMuted. It also
     * replaces any MODE_IN_COMMUNICATION set by enableSpeakerphone with MODE_IN_CALL.
     */
    fun muteMicrophone(){
        audioManager?.mode =AudioManager.MODE_IN_CALL;
        if(audioManager?.isMicrophoneMute==false){
            audioManager?.isMicrophoneMute=true
        }
    }

    /**
     * Resets the mode to MODE_NORMAL, which also ends the communication mode used by the
     * speakerphone.
     */
    fun unmuteMicrophone(){
        audioManager?.mode = AudioManager.MODE_NORMAL
        if(audioManager?.isMicrophoneMute==true){
            audioManager?.isMicrophoneMute=false
        }
    }

    override fun onHeadsetStateChanged() {

    }

    override fun onHeadsetStateReset() {

    }
}
