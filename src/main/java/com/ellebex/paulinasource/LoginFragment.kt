/*
 * Sign-in screen that exchanges an email and password for a session. Tapping the login button
 * sends a LoginRequest through RetrofitClient and locks the button with a spinner until a callback
 * arrives. On a 2xx reply it stores the token, user id and name in the "SMSGatewayPrefs"
 * preferences file and moves to project selection. A second button opens the QR scan screen
 * instead.
 */
package com.ellebex.paulinasource

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class LoginFragment : Fragment(R.layout.fragment_login) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val btnLogin = view.findViewById<Button>(R.id.btnLogin)
        val progressBar = view.findViewById<ProgressBar>(R.id.progressBarLogin)
        
        btnLogin.setOnClickListener {
            // Fields are read at click time, so the latest text is used; nothing is trimmed, so
            // spaces alone count as filled.
            val email = view.findViewById<TextInputEditText>(R.id.etEmail).text.toString()
            val password = view.findViewById<TextInputEditText>(R.id.etPassword).text.toString()

            // Both fields are required; an empty one stops here before any network call.
            if (email.isNotEmpty() && password.isNotEmpty()) {
                // Disable button and show loading
                btnLogin.isEnabled = false
                btnLogin.text = "Signing In..."
                // The button and spinner stay in this state until onResponse or onFailure restores
                // them.
                progressBar.visibility = View.VISIBLE

                // Send the login request to the backend
                RetrofitClient.instance.login(LoginRequest(email, password))
                    .enqueue(object : Callback<LoginResponse> {
                        override fun onResponse(call: Call<LoginResponse>, response: Response<LoginResponse>) {
                            // The answer can come after the screen was left, where requireContext() would throw.
                            if (!isAdded) return
                            btnLogin.isEnabled = true
                            btnLogin.text = "Sign In"
                            progressBar.visibility = View.GONE
                            // Only 2xx codes count as success; any other code leaves the stored
                            // session untouched and is shown to the user.
                            if (response.isSuccessful) {
                                // body() can be null even on success, so the values below may be
                                // null; putString with a null value acts like remove for that key.
                                val loginData = response.body()
                                // Save credentials in shared preferences
                                requireContext().getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("ACCESS_TOKEN", loginData?.access_token)
                                    .putString("USER_ID", loginData?.userId)
                                    .putString("USER_NAME", loginData?.name)
                                    .apply()
                                
                                Toast.makeText(requireContext(), "Welcome ${loginData?.name}!", Toast.LENGTH_SHORT).show()
                                // This fragment does not write the IS_LOGGED_IN key that logout
                                // removes; it stores only the token and user fields before project
                                // selection.
                                findNavController().navigate(R.id.navigation_project_selection)
                            } else {
                                Toast.makeText(requireContext(), "Login failed: ${response.code()}", Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Called for transport failures such as no connection, not for HTTP error
                        // codes, which reach onResponse.
                        override fun onFailure(call: Call<LoginResponse>, t: Throwable) {
                            if (!isAdded) return
                            btnLogin.isEnabled = true
                            btnLogin.text = "Sign In"
                            progressBar.visibility = View.GONE
                            Toast.makeText(requireContext(), "Error: ${t.message}", Toast.LENGTH_SHORT).show()
                        }
                    })
            } else {
                // Shown when either field is empty.
                Toast.makeText(requireContext(), "Please fill all fields", Toast.LENGTH_SHORT).show()
            }
        }

        view.findViewById<Button>(R.id.btnScanQr).setOnClickListener {
            // Opens the QR scanning destination as an alternative to typing credentials.
            findNavController().navigate(R.id.navigation_scan_qr)
        }
    }
}
