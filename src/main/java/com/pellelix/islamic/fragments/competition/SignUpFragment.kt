/*
 * Sign-up screen on the shared profile layout: it shows every field, relabels the button, and lets
 * the user pick a gallery image. A picked image is uploaded at once, and the photo name the server
 * returns is kept in photoUrl and shown in the avatar. A later tap on the button passes that name
 * to appLogin in create mode.
 */
package com.pellelix.islamic.fragments.competition

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.gson.JsonElement
import com.pellelix.islamic.R
import com.pellelix.islamic.activities.competition.AuthActivity
import com.pellelix.islamic.api.APIClient
import com.pellelix.islamic.utils.FileUtils
import com.pellelix.islamic.utils.StringUtils
import kotlinx.android.synthetic.main.fragment_profile.view.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

class SignUpFragment : AuthFragment(){

    private var photoIsEdited = false

   private var returnFromImage = false

    /**
     * Empty until an upload succeeds. Because appLogin skips the photo only on null, a sign-up
     * without a picture sends an empty photo value.
     */
    private var photoUrl: String = ""
    /**
     * Request code that ties the gallery result in onActivityResult back to openGalary.
     */
    val REQUEST_CHOOSE_MEDIA = 3

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val view = inflater.inflate(R.layout.fragment_profile, container, false)

        initViews(view)

        view.createAccountTV.visibility = View.GONE
        view.loginBtn.text = StringUtils.getString(requireContext(), "signup")

        view.loginBtn.setOnClickListener {
            // photoUrl is read when the button is tapped, so it holds the name from the most
            // recent successful upload.
            appLogin("create", photoUrl)
        }

        view.closeImg.setOnClickListener {
            activity?.finish()
        }

        view.userProfileIV.setOnClickListener {
            returnFromImage = true
            openGalary()
        }


        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == REQUEST_CHOOSE_MEDIA) {
            // Without data there is no picked image, so nothing is uploaded.
            if (data == null) {
                return
            }
            val Fpath = data.data
            // Only the path entry of the returned map is used, as the local file to upload; a null
            // result skips the upload.
            val fileInfo = FileUtils.getFileInfo(requireContext(), Fpath)

            if (fileInfo != null) {

                var photoFilePath = fileInfo["path"] as String

                uploadPhoto(photoFilePath, Fpath)
                // Set as soon as the upload starts, before the server has answered.
                photoIsEdited = true

            }

        }

    }

    private fun uploadPhoto(photoFilePath: String, imagePathUri: Uri?) {

        (activity as AuthActivity).showProgressDialog()
        val file = File(photoFilePath)
        val imageService = APIClient.getClient()

        // The MIME type comes from the content resolver for the picked URI, not from the file
        // path.
        var type = activity?.contentResolver?.getType(imagePathUri!!)


        val requestFile = RequestBody.create(MediaType.parse(type), file)

        val body = MultipartBody.Part.createFormData("file", file.getName(), requestFile);




        val call = imageService.uploadImage(body)
        call.enqueue(object : Callback<JsonElement> {
            override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {

                (activity as AuthActivity).cancelProgressDialog()
                if (response.isSuccessful) {

                    val json = response.body().toString()
                    val newObj = JSONObject(json)

                    // Storing the name here is what later sends the picture with the sign-up; a
                    // failed upload leaves the previous value.
                    photoUrl = newObj.getString("photoName")


                    // The avatar is loaded by that name from the server's photo directory, not
                    // from the local file.
                    Glide.with(requireContext())
                        .load("http://api.app-server.example/Extra/images/photos/" + photoUrl)
                        .apply(RequestOptions.circleCropTransform())  // show the uploaded photo cropped to a circle
                        .into(view?.userProfileIV!!)


                }
            }

            override fun onFailure(call: Call<JsonElement>, t: Throwable) {
                (activity as AuthActivity).cancelProgressDialog()
            }
        })

    }

    private fun openGalary() {

        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_PICK
        startActivityForResult(Intent.createChooser(intent, "Select Image"), REQUEST_CHOOSE_MEDIA)

    }
}
