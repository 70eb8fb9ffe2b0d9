/*
 * Lets the signed-in user choose which projects the gateway serves. With a stored access token it
 * fetches the project list, builds one checkbox row per project and pre-checks those already saved
 * in PROJECTS_ARRAY. The rows, the paste field and the Continue button all feed the
 * selectedProjects set. Continue writes the selection back to preferences, marks the user logged
 * in, sends GatewayService a RECONNECT intent and opens the dashboard; the scan button opens the
 * QR screen instead.
 */
package com.ellebex.paulinasource

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.textfield.TextInputEditText
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ProjectSelectionFragment : Fragment(R.layout.fragment_project_selection) {

    /**
     * This is a LinkedHashSet, so iteration follows insertion order, which decides the primary
     * project on Continue; Project is a data class, so membership compares all four fields.
     */
    private val selectedProjects = mutableSetOf<Project>()
    /**
     * Replaced by each successful fetch; it stays empty when there is no token or the fetch fails,
     * so pasted IDs are then never found.
     */
    private var projects = listOf<Project>()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val projectsContainer = view.findViewById<LinearLayout>(R.id.projectsContainer)
        val btnContinue = view.findViewById<Button>(R.id.btnContinue)
        
        // Get Access Token
        val prefs = requireContext().getSharedPreferences("SMSGatewayPrefs", Context.MODE_PRIVATE)
        val token = prefs.getString("ACCESS_TOKEN", null)
        
        // Without a token no request is made and the list stays empty, while the paste, Continue
        // and scan buttons are still wired below.
        if (token != null) {
            RetrofitClient.instance.getProjects("Bearer $token").enqueue(object : Callback<List<Project>> {
                override fun onResponse(call: Call<List<Project>>, response: Response<List<Project>>) {
                    // The answer can come after the screen was left, where requireContext() would throw.
                    if (!isAdded) return
                    if (response.isSuccessful) {
                        // Cleared before the empty check, so an empty result leaves no rows shown.
                        projectsContainer.removeAllViews()
                        projects = response.body() ?: emptyList()
                        
                        if (projects.isEmpty()) {
                           Toast.makeText(requireContext(), "No projects found", Toast.LENGTH_SHORT).show()
                           return
                        }
                        
                        // Load Saved Selection
                        val savedProjectsStr = prefs.getString("PROJECTS_ARRAY", "[]")
                        val savedProjectsArray = JSONArray(savedProjectsStr)
                        val savedProjectIds = mutableSetOf<String>()
                        for (i in 0 until savedProjectsArray.length()) {
                             // Only the saved IDs are collected; saved keys and names are not read
                             // here, because the fetched Project supplies them.
                             savedProjectIds.add(savedProjectsArray.getJSONObject(i).optString("projectId", ""))
                        }
                        
                        val inflater = LayoutInflater.from(requireContext())
                        
                        for (project in projects) {
                            val itemView = inflater.inflate(R.layout.item_project_checkbox, projectsContainer, false)
                            
                            val name = itemView.findViewById<TextView>(R.id.tvProjectName)
                            val id = itemView.findViewById<TextView>(R.id.tvProjectId)
                            val checkbox = itemView.findViewById<CheckBox>(R.id.cbProject)
                            
                            name.text = project.name
                            id.text = project._id
                            
                            if (savedProjectIds.contains(project._id)) {
                                // Checked before the listener below is attached, so no change
                                // callback fires and the project is added to the set by hand.
                                checkbox.isChecked = true
                                selectedProjects.add(project)
                            }
                            
                            itemView.setOnClickListener {
                                // Tapping anywhere on the row flips the checkbox, which in turn
                                // fires its change listener.
                                checkbox.isChecked = !checkbox.isChecked
                            }
                            
                            checkbox.setOnCheckedChangeListener { _, isChecked ->
                                if (isChecked) {
                                    selectedProjects.add(project)
                                } else {
                                    selectedProjects.remove(project)
                                }
                            }
                            
                            projectsContainer.addView(itemView)
                        }
                        
                    } else {
                        Toast.makeText(requireContext(), "Failed to load projects", Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onFailure(call: Call<List<Project>>, t: Throwable) {
                    if (!isAdded) return
                    Toast.makeText(requireContext(), "Error loading projects: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
        }

        // Paste Project ID Logic
        val etPasteProjectId = view.findViewById<TextInputEditText>(R.id.etPasteProjectId)
        val btnAddPastedProject = view.findViewById<Button>(R.id.btnAddPastedProject)

        btnAddPastedProject.setOnClickListener {
             val pastedId = etPasteProjectId.text.toString().trim()
             // An empty or all-blank entry is ignored without a message.
             if (pastedId.isNotEmpty()) {
                 // Only projects from the fetched list can be selected by pasting their ID
                 val foundProject = projects.find { it._id == pastedId }
                 if (foundProject != null) {
                     // Finds the row by its displayed ID text; checking it goes through the row's
                     // listener, which adds the project. If the box is already checked nothing
                     // changes, but the field is still cleared and the toast is still shown.
                     for (i in 0 until projectsContainer.childCount) {
                        val child = projectsContainer.getChildAt(i)
                        val idText = child.findViewById<TextView>(R.id.tvProjectId)
                        val cb = child.findViewById<CheckBox>(R.id.cbProject)
                        if (idText != null && idText.text == pastedId) {
                            cb.isChecked = true
                            etPasteProjectId.setText("")
                            Toast.makeText(requireContext(), "Project Selected", Toast.LENGTH_SHORT).show()
                            return@setOnClickListener
                        }
                     }
                 } else {
                     Toast.makeText(requireContext(), "Project not found. Make sure you own it or have access.", Toast.LENGTH_SHORT).show()
                 }
             }
        }

        btnContinue.setOnClickListener {
            if (selectedProjects.isNotEmpty()) {
                // Save all selected projects; the first one becomes the primary project
                val projectsArray = JSONArray()
                var firstId = ""
                var firstKey = ""
                
                // Every selected project is stored, with an empty string when its key is null;
                // this array replaces the stored one, so saved projects left unchecked are
                // dropped.
                for (project in selectedProjects) {
                    val obj = JSONObject()
                    obj.put("projectId", project._id)
                    obj.put("apiKey", project.apiKey ?: "")
                    obj.put("name", project.name)
                    projectsArray.put(obj)
                    
                    // The first project in set order becomes primary. Example: A and C are
                    // restored in fetched order, then B is checked, so the primary is A;
                    // unchecking and rechecking A moves it behind C and B, which makes C primary.
                    if (firstId.isEmpty()) {
                        firstId = project._id
                        firstKey = project.apiKey ?: ""
                    }
                }
                
                // apply() updates the in-memory preferences at once and writes to disk later, so
                // reads in this process right after see the new values.
                prefs.edit().apply {
                    putString("project_id", firstId) // Default primary
                    putString("api_key", firstKey)
                    putString("PROJECTS_ARRAY", projectsArray.toString())
                    putBoolean("IS_LOGGED_IN", true)
                    apply()
                }
                
                // Start Service
                val serviceIntent = Intent(requireContext(), GatewayService::class.java).apply {
                    action = "RECONNECT"
                }
                // Sent only after the preferences above are updated, and with action RECONNECT,
                // unlike MainActivity's launch intent, which has no action.
                requireContext().startService(serviceIntent)
                
                findNavController().navigate(R.id.navigation_dashboard)
            } else {
                // Nothing is saved while no project is checked.
                Toast.makeText(requireContext(), "Please select a project", Toast.LENGTH_SHORT).show()
            }
        }
        
        val btnScanQr = view.findViewById<Button>(R.id.btnScanQr)
        btnScanQr.setOnClickListener {
             // The scan screen saves its own selection and goes straight to the dashboard.
             findNavController().navigate(R.id.navigation_scan_qr)
        }
    }
}
