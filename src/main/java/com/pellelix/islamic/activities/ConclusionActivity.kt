/*
 * Shows the user's saved conclusions in a list that supports search filtering, deleting by swiping
 * left, and opening a dialog to add a new one. onCreate binds the views and sets the click and
 * text listeners once. onStart calls initViews, which reads the conclusions on an IO thread, fills
 * each with the text of the first ayah on its page, and reverses the order. Back on the main
 * thread it either builds the adapter or shows the empty state. The search watcher filters that
 * shared adapter and onSwiped removes from it, and both work only once a non-empty load has
 * created it.
 */
package com.pellelix.islamic.activities

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.pellelix.islamic.R
import com.pellelix.islamic.adapters.ConclusionAdapter
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.fragments.dialog.AddConclusionFragment
import com.pellelix.islamic.helpers.RecyclerItemTouchHelper
import com.pellelix.islamic.models.Conclusion
import com.pellelix.islamic.utils.StringUtils
import es.dmoral.toasty.Toasty
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.ArrayList
import java.util.Collections

/**
 * Conclusion Activity, This Activity is Responsible for
 * Conclusion Page,
 */

class ConclusionActivity : BaseActivity(), RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {

    /**
     * Holds this activity and is set in onCreate, before onStart runs initViews, which uses it for
     * strings, Glide and the adapter.
     */
    private lateinit var ctx: BaseActivity
    private lateinit var headerTV: TextView
    private lateinit var noResultTV: TextView
    private lateinit var backIV: ImageView
    private lateinit var addConIV: ImageView
    private lateinit var filterIV: ImageView
    private lateinit var noResultIV: ImageView
    private lateinit var searchET: EditText
    private lateinit var conRV: RecyclerView
    private lateinit var noResultLayout: LinearLayout
    private lateinit var progress: ProgressBar
    /**
     * Stays null until a load finds at least one conclusion, and the search watcher and onSwiped
     * both dereference it with !!.
     */
    private var conclusionAdapter: ConclusionAdapter? = null
    /**
     * The background callable replaces the whole list on each load, and the main-thread subscriber
     * reads it only after that callable has finished.
     */
    private lateinit var conclusions: ArrayList<Conclusion>
    private lateinit var layoutManager: LinearLayoutManager
    private var search: String? = null
    /** The swipe helpers the last load attached to conRV, detached when the list is read again. */
    private val touchHelpers = ArrayList<ItemTouchHelper>()


    /**
     * Override Method onCreate called first when creating the activity
     */

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, because findViewById looks up views in it.
        setContentView(R.layout.activity_conclusion)
        // Set before onStart, because initViews reads ctx.
        ctx = this
        bindViews()
        handelListener()
    }

    /**
     * Override Method onStart will be called after onCreate and after onRestart
     */

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, not only on create, so the list is reloaded from the database
        // each time the screen becomes visible again. The listeners are set once, in onCreate.
        initViews()
    }

    /**
     * initViews for initiating view and then populate data to
     * conclusion RecyclerView
     */

    @SuppressLint("CheckResult")
    fun initViews() {
        // Runs on every start, so the filter icon is always hidden and the add icon always shown,
        // whatever state the screen was left in.
        filterIV.visibility = View.GONE
        addConIV.visibility = View.VISIBLE
        // The keyboard shows a Done action for the search field instead of a newline or next
        // action.
        searchET.imeOptions = EditorInfo.IME_ACTION_DONE
        headerTV.text = StringUtils.getString(ctx, "my_conclusion")
        noResultTV.text = StringUtils.getString(ctx, "no_conclusion")
        Glide.with(ctx)
            .load(R.drawable.ic_werd_no_result)
            .apply(options).into(noResultIV)

        //Init Back IV Icon
        backIV.setImageDrawable(resources.getDrawable(R.drawable.moushaf_back_icon))

        //Init RecyclerView Layout Manger for MY Conclusion Recyclerview

        layoutManager = LinearLayoutManager(act, RecyclerView.VERTICAL, false)

        //Subscribe to get conclusion list from the database

        Observable.fromCallable {
            // The database is opened and closed inside the callable, so all of this reading
            // happens on the IO thread.
            val access = DatabaseAccess.getInstance(act!!, null)
            access.open()
            conclusions = access.conclusionValues
            // The ayah field of each conclusion is overwritten with the text of the first ayah on
            // its currentPage, so a conclusion on page 5 gets the opening ayah of page 5.
            for (i in conclusions.indices) {
                val cursor = access.getFirstAyahPage(null, conclusions[i].currentPage)
                conclusions[i].ayah = cursor.text
            }
            // The list is reversed in place after the ayahs are filled, so rows A, B, C from the
            // database are shown as C, B, A.
            Collections.reverse(conclusions)
            access.close()
            // The returned value only signals completion, and the subscriber reads the conclusions
            // field instead.
            true
        }.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // When the result is empty, no new adapter is built, so the field keeps the
                // adapter from any earlier load.
                if (conclusions.size != 0) {
                    noResultLayout.visibility = View.GONE
                    conRV.visibility = View.VISIBLE
                    conclusionAdapter = ConclusionAdapter(ctx, conclusions)
                    conRV.layoutManager = layoutManager
                    conRV.adapter = conclusionAdapter


                    // This activity is passed as the listener, so left swipes handled by this
                    // helper reach onSwiped below.
                    val simpleItemTouchCallback: ItemTouchHelper.SimpleCallback = RecyclerItemTouchHelper(
                        false, 0,
                        ItemTouchHelper.LEFT,
                        this
                    )


                    // initViews runs on every onStart, so without detaching the previous helpers
                    // each restart would stack another pair of swipe handlers on conRV.
                    touchHelpers.forEach { it.attachToRecyclerView(null) }
                    touchHelpers.clear()
                    touchHelpers.add(ItemTouchHelper(simpleItemTouchCallback).apply { attachToRecyclerView(conRV) })

                    // This callback accepts left swipes only, rejects every move, does nothing
                    // when an item is swiped, and hands drawing to the default.
                    val itemTouchCallback = object : ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {


                        override fun onChildDraw(
                            c: Canvas,
                            recyclerView: RecyclerView,
                            viewHolder: RecyclerView.ViewHolder,
                            dX: Float,
                            dY: Float,
                            actionState: Int,
                            isCurrentlyActive: Boolean
                        ) {
                            super.onChildDraw(
                                c,
                                recyclerView,
                                viewHolder,
                                dX,
                                dY,
                                actionState,
                                isCurrentlyActive
                            )
                        }


                        override fun onMove(
                            recyclerView: RecyclerView,
                            viewHolder: RecyclerView.ViewHolder,
                            target: RecyclerView.ViewHolder
                        ): Boolean {
                            return false
                        }

                        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {

                        }


                    }
                    val itemTouchHelper = ItemTouchHelper(itemTouchCallback)
                    itemTouchHelper.attachToRecyclerView(conRV)
                    touchHelpers.add(itemTouchHelper)

                } else {
                    initNoConViews()
                }
                // The spinner is hidden in both branches once the load finishes.
                progress.visibility = View.GONE
            }

    }

    override fun handelListener() {
        backIV.setOnClickListener { onBackPressed() }

        //Create Add Conclusion Dialog

        addConIV.setOnClickListener {
            val addConclusionFragment = AddConclusionFragment()
            val bundle = Bundle()
            bundle.putString("type", "con")
            addConclusionFragment.arguments = bundle
            addConclusionFragment.show(supportFragmentManager, "AddConclusionFragment")
        }

        //Listener on search edit text when changed to filter results

        searchET.addTextChangedListener(object : TextWatcher {
            // Runs on each text change, and the search text is kept in the search field.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                try {
                    search = s.toString()
                    if (!TextUtils.isEmpty(search)) {
                        conclusionAdapter!!.filter.filter(search)
                    } else {
                        conclusionAdapter!!.filter.filter("")
                    }
                } catch (e: NullPointerException) {
                    // The adapter does not exist yet while nothing has been loaded
                }

            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(mEdit: Editable) {}
        })
    }

    /**
     * initViews and handelListener run after this and use the lateinit fields without checks, so
     * every ID must exist in activity_conclusion.
     */
    override fun bindViews() {
        headerTV = findViewById(R.id.headerTv)
        noResultTV = findViewById(R.id.noResultTV)
        backIV = findViewById(R.id.backIV)
        addConIV = findViewById(R.id.addConIV)
        filterIV = findViewById(R.id.filterIcon)
        noResultIV = findViewById(R.id.noResultIV)
        searchET = findViewById(R.id.searchET)
        conRV = findViewById(R.id.conRV)
        noResultLayout = findViewById(R.id.noResultLayout)
        progress = findViewById(R.id.progressBar)
    }

    /**
     * The item is removed by the holder's current adapter position, not by the position argument,
     * and swipes on other holder types are ignored.
     */
    override fun onSwiped(viewHolder: RecyclerView.ViewHolder?, direction: Int, position: Int) {
        if (viewHolder is ConclusionAdapter.ConclusionHolder) {
            conclusionAdapter!!.removeItem(viewHolder.getAdapterPosition())
            Toasty.success(this, StringUtils.getString(ctx, "conclutsion_deleted")).show()
            // Removing the last remaining item switches the screen to the empty state.
            if (conclusionAdapter!!.itemCount == 0) {
                initNoConViews()
            }

        }
    }

    /**
     * Shows the empty state and hides the conclusion list
     */

    private fun initNoConViews() {
        // The progress bar is left untouched here, and initViews hides it itself.
        noResultLayout.visibility = View.VISIBLE
        conRV.visibility = View.GONE
    }


}
