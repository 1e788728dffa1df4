/*
 * init is the way to build the page: it packs the question into the arguments Bundle, and
 * onCreateView reads it back when the view is made.
 */
package com.pellelix.islamic.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.pellelix.islamic.R

/**
 * One page of a test: shows the question given in the "question" argument.
 */
class QuestionFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_question, container, false)
        // Arguments are kept when the fragment is recreated, unlike a constructor field; a null
        // question leaves the text empty.
        root.findViewById<TextView>(R.id.questionTV).text = arguments?.getString("question")
        return root
    }

    companion object {
        /**
         * Lets Java callers write QuestionFragment.init(...).
         */
        @JvmStatic
        fun init(question: String?): QuestionFragment {
            val questionFrag = QuestionFragment()
            val args = Bundle()
            args.putString("question", question)
            questionFrag.arguments = args
            return questionFrag
        }
    }
}
