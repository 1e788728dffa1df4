/*
 * Login screen that reuses the shared profile layout, hides the sign-up-only fields, and submits
 * through appLogin in login mode.
 */
package com.pellelix.islamic.fragments.competition

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import com.pellelix.islamic.R
import kotlinx.android.synthetic.main.fragment_profile.view.*

class LoginFragment : AuthFragment(){



    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        initViews(view)

        // Phone, name, country and photo belong only to sign-up, so hiding them leaves just email
        // and password.
        view.phoneCard.visibility = View.GONE
        view.nameCard.visibility = View.GONE
        view.userProfileIV.visibility = View.GONE
        view.countryCard.visibility = View.GONE


        view.createAccountTV.setOnClickListener {
            // Adding this transaction to the back stack lets AuthFragment pop back past both
            // screens after a successful sign-up.
            requireActivity().supportFragmentManager.beginTransaction().replace(R.id.authFrame, SignUpFragment(), "create").addToBackStack("login").commit()
        }

        view.passwordET.imeOptions = EditorInfo.IME_ACTION_DONE

        view.loginBtn.setOnClickListener {
            appLogin("login", null)
        }

        view.closeImg.setOnClickListener {
            // Closing finishes the whole host activity, not just this fragment.
            activity?.finish()
        }






        return view
    }

}
