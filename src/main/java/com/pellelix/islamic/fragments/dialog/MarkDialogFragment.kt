/*
 * Shows one kind of marked ayahs in a full-screen dialog and lets the user swipe a row left to
 * remove it, with an undo. The "type" argument picks both the header text and the DatabaseAccess
 * list to load: "read" selects readValues, and any other value selects memoriesValues. The
 * database read runs on the io scheduler. The result is then bound to a MarkAdapter on the main
 * thread, after which swipe handling is attached. Swipes come back through onSwiped, which removes
 * the row from the adapter and offers a Snackbar action that restores it at its old index.
 */
package com.pellelix.islamic.fragments.dialog

import android.graphics.Canvas
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.BaseActivity
import com.pellelix.islamic.adapters.MarkAdapter
import com.pellelix.islamic.database.DatabaseAccess
import com.pellelix.islamic.helpers.RecyclerItemTouchHelper
import com.pellelix.islamic.models.Ayah
import com.pellelix.islamic.utils.StringUtils

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MarkDialogFragment : DialogFragment() , RecyclerItemTouchHelper.RecyclerItemTouchHelperListener {
    private var ctx: BaseActivity? = null
    private var progress: ProgressBar? = null
    private var markRV: RecyclerView? = null
    private var headerTV: TextView? = null
    private var markAdapter: MarkAdapter? = null
    private var closeImg: ImageView? = null
    /**
     * Starts empty in onCreate and is replaced by the database list inside the background
     * callable; onSwiped reads removed items from it by adapter position.
     */
    private var ayahs : ArrayList<Ayah>? = null
    /**
     * Taken from the "type" argument; it is null when the argument is absent, and that falls into
     * the memories branch.
     */
    private var type: String? = null
    /**
     * Anchor view for the undo Snackbar.
     */
    private var coordinator_layout: CoordinatorLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(
            STYLE_NORMAL,
            R.style.AppTheme_NoActionBar
        )
        ctx = activity as BaseActivity?
        ayahs = ArrayList()
        type = arguments?.getString("type")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(R.layout.fragment_dialog_mark, container, false)
        // The non-null assertions require the fragment to be shown as a dialog; its window is told
        // to keep the keyboard hidden.
        dialog!!.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        bindViews(view)
        initViews()
        handelListener()
        return view
    }

    //listeners
    private fun handelListener() {
        closeImg!!.setOnClickListener {
            dialog!!.dismiss()

        }
    }

    //init view
    private fun initViews() {
        // equals on a nullable String returns false for a null receiver, so a missing type shows
        // the memories header.
        if (type.equals("read"))
            headerTV!!.text = StringUtils.getString(requireContext(),"mark_read")
        else
            headerTV!!.text = StringUtils.getString(requireContext(),"mark_memories")
        val instance = DatabaseAccess.getInstance(ctx!!, null)
        // Opening, reading and closing the database all happen inside the callable, so they run on
        // the io thread chosen by subscribeOn. The emitted true only signals completion; the
        // loaded list travels through the ayahs field.
        Observable.fromCallable {
            if (type.equals("read"))
            {   instance.open()
                ayahs = instance.readValues
                instance.close()
            }
            else{
                instance.open()
                ayahs = instance.memoriesValues
                instance.close()
            }

            true
        }

            ?.subscribeOn(Schedulers.io())
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe {




                // The adapter is built only after the read finishes, on the main thread chosen by
                // observeOn. It also receives type and the dialog alongside the loaded list.
                markAdapter = MarkAdapter(type,dialog, ayahs, ctx)
                val mLayoutManager: RecyclerView.LayoutManager =
                    LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false)

                markRV!!.layoutManager = mLayoutManager  // set LayoutManager to RecyclerView

                markRV!!.adapter = markAdapter
                // The spinner stays visible until the list is bound.
                progress!!.visibility = View.GONE
                // No drag directions and left swipes only; the helper reports swipes back to this
                // fragment's onSwiped.
                val itemTouchHelperCallback: ItemTouchHelper.SimpleCallback = RecyclerItemTouchHelper(true, 0,ItemTouchHelper.LEFT,this)
                ItemTouchHelper(itemTouchHelperCallback).attachToRecyclerView(markRV)


// Callback which is used to create the ItemTouch helper. Only enables left swipe.
                val itemTouchCallback = object :
                    ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {

                    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder,
                                        target: RecyclerView.ViewHolder): Boolean
                    { return false }
// Called when a user swipes left or right on the ItemView.
                    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, swipeDir: Int) {
                    }

                    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView,
                                             viewHolder: RecyclerView.ViewHolder, dX: Float,
                                             dY: Float, actionState: Int, isCurrentlyActive: Boolean) {

                        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                    }
                }
                ItemTouchHelper(itemTouchCallback).attachToRecyclerView(markRV)
    }
    }


    //bind views
    private fun bindViews(view: View) {
        markRV = view.findViewById(R.id.rvList)
        progress = view.findViewById(R.id.progress)
        headerTV = view.findViewById(R.id.headerTV)
        closeImg = view.findViewById(R.id.closeImg)
        coordinator_layout = view.findViewById(R.id.coordinator_layout)
    }



    companion object {
        const val TAG_MARK = "MarkDialogFragment"
    }

    /**
     * Receives swipes from RecyclerItemTouchHelper; rows that are not a MarkHolder are ignored.
     */
    override fun onSwiped(
        viewHolder: RecyclerView.ViewHolder?, direction: Int, position: Int
    ) {
        if (viewHolder is MarkAdapter.MarkHolder) {
            // backup of removed item for undo puropse
            val deletedItem: Ayah = ayahs!![viewHolder.adapterPosition]
            val deletedIndex = viewHolder.getAdapterPosition()

            // remove the item from recycler view
            markAdapter!!.removeItem(viewHolder.adapterPosition)

            // showing snack bar with Undo option
            val snackbar : Snackbar = Snackbar.make(coordinator_layout!!, "", Snackbar.LENGTH_LONG)

            // The action closes over this swipe's deletedItem and deletedIndex, so each Snackbar
            // restores only its own row; the Snackbar carries an empty message and stays for
            // LENGTH_LONG.
            snackbar.setAction("إعادة الآية") {
                // undo is selected, restore the deleted item
                markAdapter!!.restoreItem(deletedItem, deletedIndex)

            }
            snackbar.setActionTextColor(Color.YELLOW)
            snackbar.show()
        }
    }
}
