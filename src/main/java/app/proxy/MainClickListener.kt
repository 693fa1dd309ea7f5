/*
 * Handles the clicks of many controls on MainActivity through one listener class. The integer
 * given at construction picks the action: importing, selecting, deleting, editing and testing
 * proxies, choosing apps, starting and stopping the VPN, logging in and out, or opening the proxy
 * dialog. Each branch reads or writes public state on the activity, such as prefs, checkedIndices,
 * multiSelectMode, the connection and traffic fields and the current dialog. Most branches build a
 * dialog and pass the real work to a separate listener or runnable. Host loading and batch testing
 * run on new threads, so any view changes they make have to get back to the UI thread. The login
 * branch shares ObjectRef holders among its tab, captcha and login listeners, so all of them reach
 * the same views once those views are filled in.
 */
package app.proxy

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.net.VpnService
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.model.ProxyMode
import com.youhu.vpnproxy.VpnProxyService
import com.youhu.vpnproxy.app.MainActivity
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Each instance keeps one fixed mode, so a control gets its own instance. Modes 0 to 15 have
 * branches, and any other value falls through to editing the selected proxy. The login dialog
 * builds one inline with mode 14 for its register link.
 */
class MainClickListener(private val activity: MainActivity, private val mode: Int) : View.OnClickListener {
      override fun onClick(view: View) {
        when (mode) {
      0 -> {
          // Batch import proxies
          activity.pendingIndex = 0
          val et = EditText(activity).apply {
              hint = "粘贴代理列表，每行一条\n支持以下格式：\nip:port\nip:port,user,pass\nip|port|user|pass|date\n..."
              minLines = 8
              gravity = Gravity.TOP
              setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
              setPadding(activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12))
              setBackgroundColor(Color.parseColor("#FAFAFA"))
              textSize = 13f
          }
          val batchDlg = AlertDialog.Builder(activity)
              .setTitle("批量导入代理")
              .setView(et)
              .setCancelable(true)
              .setPositiveButton("导入", null)
              .setNegativeButton("取消", null)
              .create()
          // The builder gets a null positive listener, and the real handler goes in through the
          // show listener. A listener set on the builder would always dismiss the dialog, but a
          // handler attached after show can take over the button's click.
          batchDlg.setOnShowListener(PositiveButtonShowListener(batchDlg, et, activity))
          batchDlg.show()
      }
      1 -> {
          // Both branches clear checkedIndices and hide the batch bar, so a selection never
          // carries over from one mode into the other.
          activity.multiSelectMode = !(activity.multiSelectMode)
          val idxs = activity.checkedIndices
          if (activity.multiSelectMode) {
              activity.btnMultiSelect.text = "取消"
              idxs.clear()
              activity.batchActionBar.visibility = View.GONE
              activity.btnEdit.visibility = View.GONE
          } else {
              activity.btnMultiSelect.text = "多选"
              idxs.clear()
              activity.batchActionBar.visibility = View.GONE
          }
          // Redraws the list so it shows the new mode and the empty selection.
          activity.refreshProxyList()
      }
      2 -> {
          // A missing token reads as "" through the ?: fallback, so null and empty are handled the
          // same way: a toast, and no thread starts. This branch differs from mode 3 only in the
          // last argument passed to HostListLoader (1 here, 0 there).
          val jwt2 = activity.prefs.getString("youhu_jwt", "") ?: ""
          if (jwt2.isEmpty()) { Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show(); return }
          // The loader runs on a new thread, so the click returns at once.
          Thread(HostListLoader(jwt2, activity, 1)).start()
      }
      3 -> {
          val jwt = activity.prefs.getString("youhu_jwt", "") ?: ""
          if (jwt.isEmpty()) { Toast.makeText(activity, "请先登录", Toast.LENGTH_SHORT).show(); return }
          Thread(HostListLoader(jwt, activity, 0)).start()
      }
      4 -> {
          val idxs = activity.checkedIndices
          // With nothing checked the click does nothing, so the dialog never asks about deleting 0
          // proxies.
          if (idxs.isEmpty()) return
          val total = idxs.size
          // The dialog only confirms. SelectionDeleteClickListener with argument 1 does the work.
          // Mode 6 uses the same class with argument 0 for its close button, so the integer picks
          // what the listener does.
          AlertDialog.Builder(activity)
              .setTitle("批量删除")
              .setMessage("确定要删除选中的 $total 个代理吗？")
              .setPositiveButton("删除", SelectionDeleteClickListener(activity, 1))
              .setNegativeButton("取消", null)
              .create()
              .show()
      }
      5 -> {
          val idxs = activity.checkedIndices
          // Editing a batch needs at least one checked proxy, for the same reason as in mode 4.
          if (idxs.isEmpty()) return
          val dlgLayout = LinearLayout(activity).apply {
              orientation = LinearLayout.VERTICAL
              setPadding(activity.dpToPx(16), activity.dpToPx(12), activity.dpToPx(16), 0)
          }
          val hint = TextView(activity).apply {
              text = "只填写需要统一修改的项，留空则保持各代理原有值不变"
              textSize = 12f
              setTextColor(Color.parseColor("#888888"))
              setPadding(0, 0, 0, activity.dpToPx(8))
          }
          dlgLayout.addView(hint)
          // Every field starts empty, and the hint says a blank field leaves each proxy's own
          // value unchanged. BatchApplyListener receives these EditTexts and reads them when "应用"
          // is pressed.
          val etName     = activity.addEditRow(dlgLayout, "名称",          "留空不修改", InputType.TYPE_CLASS_TEXT)
          val etHost     = activity.addEditRow(dlgLayout, "服务器地址",       "留空不修改", InputType.TYPE_CLASS_TEXT)
          val etPort     = activity.addEditRow(dlgLayout, "端口",           "留空不修改", InputType.TYPE_CLASS_NUMBER)
          val etUsername2= activity.addEditRow(dlgLayout, "用户名",         "留空不修改", InputType.TYPE_CLASS_TEXT)
          val etPassword2= activity.addEditRow(dlgLayout, "密码",           "留空不修改", InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
          // Sets the password input type directly on the returned field, whatever addEditRow did
          // with the type argument it was given.
          etPassword2.setInputType(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
          // 密码可见性切换按钮
          val togglePw2 = android.widget.ImageView(activity).apply {
              setImageResource(android.R.drawable.ic_menu_view)
              setPadding(activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(8), activity.dpToPx(8))
              setColorFilter(Color.parseColor("#888888"))
              // ViewClickListener with mode 1 gets both the password field and this icon, so one
              // click handler can work on the field and the icon together.
              setOnClickListener(ViewClickListener(etPassword2, this, 1))
          }
          (etPassword2.parent as ViewGroup).addView(togglePw2)
          val etExpire   = activity.addEditRow(dlgLayout, "到期日期",         "留空不修改，如 2026-6-29", InputType.TYPE_CLASS_TEXT)
          val etApiUrl2  = activity.addEditRow(dlgLayout, "API地址",        "留空不修改", InputType.TYPE_CLASS_TEXT)
          val etApiInt2  = activity.addEditRow(dlgLayout, "提取间隔(秒)", "留空不修改", InputType.TYPE_CLASS_NUMBER)
          // 代理类型（第一层）
          val typeLabel2 = TextView(activity).apply {
              text = "代理类型"
              textSize = 12f
              setTextColor(Color.parseColor("#888888"))
              setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(2))
          }
          dlgLayout.addView(typeLabel2)
          val rgProtocol2  = RadioGroup(activity).apply { orientation = LinearLayout.VERTICAL }
          val rbNoChgProto = RadioButton(activity).apply { text = "不修改"; id = View.generateViewId(); setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(20), activity.dpToPx(4)) }
          val rbHttp2      = RadioButton(activity).apply { text = "HTTP"   ; id = View.generateViewId(); setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(20), activity.dpToPx(4)) }
          val rbSocks5b2   = RadioButton(activity).apply { text = "SOCKS5" ; id = View.generateViewId(); setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(20), activity.dpToPx(4)) }
          rgProtocol2.addView(rbNoChgProto); rgProtocol2.addView(rbHttp2); rgProtocol2.addView(rbSocks5b2)
          // "不修改" starts checked, so pressing apply without touching the group leaves the protocol
          // alone. The apply listener gets only the HTTP and SOCKS5 buttons, not this one.
          rgProtocol2.check(rbNoChgProto.id)
          dlgLayout.addView(rgProtocol2)
          // 代理模式（第二层）
          val modeLabel2 = TextView(activity).apply {
              text = "代理模式"
              textSize = 12f
              setTextColor(Color.parseColor("#888888"))
              setPadding(0, activity.dpToPx(8), 0, activity.dpToPx(2))
          }
          dlgLayout.addView(modeLabel2)
          val rgModeLayer2   = RadioGroup(activity).apply { orientation = LinearLayout.VERTICAL }
          val rbModeNoChange = RadioButton(activity).apply { text = "不修改"; id = View.generateViewId(); setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(20), activity.dpToPx(4)) }
          val rbModeTunnel2   = RadioButton(activity).apply { text = "隧道"; id = View.generateViewId(); setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(20), activity.dpToPx(4)) }
          val rbModeApi2      = RadioButton(activity).apply { text = "API"; id = View.generateViewId(); setPadding(activity.dpToPx(8), activity.dpToPx(4), activity.dpToPx(20), activity.dpToPx(4)) }
          rgModeLayer2.addView(rbModeNoChange); rgModeLayer2.addView(rbModeTunnel2); rgModeLayer2.addView(rbModeApi2)
          // Also starts on "不修改" for the same reason. Of this group, only the tunnel and API
          // buttons go to BatchApplyListener.
          rgModeLayer2.check(rbModeNoChange.id)
          dlgLayout.addView(rgModeLayer2)
          // The count in the title is taken when the dialog opens.
          AlertDialog.Builder(activity).setTitle("批量修改 (${idxs.size} 个代理)").setView(dlgLayout).setCancelable(true)
              .setPositiveButton("应用", BatchApplyListener(etName, etHost, etPort, etUsername2, etPassword2, etExpire, etApiUrl2, etApiInt2, rgProtocol2, rbHttp2, rbSocks5b2, rgModeLayer2, rbModeTunnel2, rbModeApi2, activity))
              .setNegativeButton("取消", null)
              .create()
              .show()
      }
      6 -> {
          val idxs = activity.checkedIndices
          if (idxs.isEmpty()) return
          // toList makes a new list, so the worker thread goes through its own snapshot even if
          // checkedIndices changes while the test runs.
          val queue = idxs.toList()
          val total = queue.size
          // Not cancelable, so the progress view stays until the close button, which routes
          // through SelectionDeleteClickListener instead of a plain dismiss.
          val progressDlg = AlertDialog.Builder(activity).setTitle("批量测试").setCancelable(false)
          val root = LinearLayout(activity).apply {
              orientation = LinearLayout.VERTICAL
              setPadding(activity.dpToPx(16), activity.dpToPx(12), activity.dpToPx(16), activity.dpToPx(12))
          }
          val tvStatus = TextView(activity).apply {
              text = "正在测试 0/$total ..."
              textSize = 13f
              setTextColor(Color.parseColor("#555555"))
              setPadding(0, 0, 0, activity.dpToPx(8))
          }
          root.addView(tvStatus)
          // The result area is held at 200dp and scrolls, so a long list of results does not
          // stretch the dialog.
          val scrollView = ScrollView(activity).apply { layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(200)) }
          val tvResult = TextView(activity).apply { text = ""; textSize = 12f; setSingleLine(false) }
          scrollView.addView(tvResult)
          root.addView(scrollView)
          progressDlg.setView(root)
          // Built with the builder's Int-based helper, so the close button's listener is
          // SelectionDeleteClickListener in its 0 mode, not a plain dismiss.
          progressDlg.setNegativeButton("关闭", SelectionDeleteClickListener(activity, 0))
          progressDlg.create().show()
          // ProxyTask gets both TextViews, the status and the results, plus total (equal to
          // queue.size), and it runs off the UI thread.
          Thread(ProxyTask(queue, activity, tvStatus, total, tvResult)).start()
      }
      7 -> {
          // Any failure here is swallowed and no dialog appears, for example a missing README.md
          // asset or a read error.
          try {
              // Every "#" is removed, including any inside normal text, not just those that start
              // headings.
              val md = activity.assets.open("README.md").bufferedReader().use { it.readText() }
                  .replace("#", "")  // 简单去掉 Markdown 标题标记
              val sv = ScrollView(activity).apply { setPadding(activity.dpToPx(16), activity.dpToPx(12), activity.dpToPx(16), 0) }
              val tv = TextView(activity).apply {
                  text = md
                  textSize = 13f
                  setTextColor(Color.parseColor("#333333"))
              }
              sv.addView(tv)
              AlertDialog.Builder(activity)
                  .setTitle("示例代理-使用说明")
                  .setView(sv)
                  .setPositiveButton("关闭", null)
                  .show()
          } catch (_: Exception) { }
      }
      8 -> {
          // The flag and the section's visibility change together, so the arrow label always
          // matches whether the section is shown.
          activity.filterExpanded = !activity.filterExpanded
          if (activity.filterExpanded) {
              activity.filterContent.visibility = View.VISIBLE
              activity.filterToggle.text = "▼ 应用过滤设置（点击折叠）"
          } else {
              activity.filterContent.visibility = View.GONE
              activity.filterToggle.text = "▶ 应用过滤设置（点击展开）"
          }
      }
      9 -> {
          val pm = activity.packageManager
          val allApps = try {
              // If the package query throws, the click just returns without opening a dialog.
              pm.getInstalledApplications(PackageManager.GET_META_DATA)
          } catch (_: Exception) { return }
          // Sorts by label in lowercase, so "alpha" and "Beta" sort as a, b and not by case.
          val sorted = allApps.sortedWith(compareBy { it.loadLabel(pm).toString().lowercase() })
          // Splits the field on commas or newlines, then trims and drops blanks. For example, "a,
          // b\n\nc" becomes {a, b, c}.
          val currentSet = activity.etPackageNames.text.toString().split(",", "\n")
              .map { it.trim() }.filter { it.isNotEmpty() }.toSet()

          // 搜索框
          val etSearch = EditText(activity).apply {
              hint = "搜索应用…"
              textSize = 13f
              setSingleLine(true)
              setPadding(activity.dpToPx(10), activity.dpToPx(10), activity.dpToPx(10), activity.dpToPx(10))
              setBackgroundColor(Color.parseColor("#FAFAFA"))
          }
          // 列表容器（搜索时重建）
          val listContainer = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
          val listScroll = ScrollView(activity).apply {
              layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dpToPx(400))
              addView(listContainer)
          }
          val root = LinearLayout(activity).apply {
              orientation = LinearLayout.VERTICAL
              setPadding(activity.dpToPx(16), activity.dpToPx(12), activity.dpToPx(16), 0)
              addView(etSearch)
              addView(listScroll)
          }
          // 复选框状态（跨搜索保持）
          val checkedPkgs = LinkedHashMap(sorted.associate { it.packageName to (it.packageName in currentSet) })

          // The first fill uses an empty query, so the full list is shown.
          MainActivity.populateAppList(listContainer, sorted, pm, activity, activity, checkedPkgs, "")
          // The watcher rebuilds the list from the same checkedPkgs map, so a box ticked before a
          // search stays ticked after it.
          etSearch.addTextChangedListener(AppSearchWatcher(listContainer, sorted, pm, activity, activity, checkedPkgs))

          AlertDialog.Builder(activity).setTitle("选择应用").setView(root).setCancelable(true)
              .setPositiveButton("确定", UpdateClickListener(checkedPkgs, activity))
              .setNegativeButton("取消", null).create().show()
      }
      10 -> {
          // The config is built from the current form, and the filter settings are saved before
          // any start is tried.
          val cfg2 = activity.buildProxyConfig()
          activity.saveFilterSettings()
          val isApiMode = cfg2.mode == ProxyMode.API
          // API mode needs only apiUrl; every other mode needs only host. For example, API with
          // host "" and apiUrl "x" passes, while a non-API mode with host "" fails, and then
          // nothing happens and no message is shown.
          if (( isApiMode|| cfg2.host.isNotEmpty()) && (!isApiMode || cfg2.apiUrl.isNotEmpty())) {
              Log.i("MainActivity", "startVpn: config=${cfg2.name} host=${cfg2.host} port=${cfg2.port}")
              // VpnService.prepare returns null once the user has granted VPN consent, and an
              // Intent while consent is still needed.
              val intent = VpnService.prepare(activity)
              Log.i("MainActivity", "startVpn: prepare() returned intent=$intent")
              if (intent != null) {
                  // When consent is needed, only the consent screen is launched here, with request
                  // code 100, and startVpn is not called in this branch.
                  activity.startActivityForResult(intent, 100)
              } else {
                  activity.startVpn(cfg2)
              }
          }
      }
      11 -> {
          val mgr = activity.vpnProxyManager
          val context = mgr.context
          // Stopping is sent to VpnProxyService as an explicit intent with the STOP action. The
          // local state below resets right away, without waiting for the service.
          val stopIntent = Intent(context, VpnProxyService::class.java)
          stopIntent.action = "com.youhu.vpnproxy.STOP"
          context.startService(stopIntent)
          activity.isConnected = false
          activity.vpnState = "idle"
          activity.lastError = ""
          // The status view is updated before the counters are zeroed. refreshTrafficView at the
          // end is what shows the zeroed traffic.
          activity.updateStatusView()
          // The totals, their last-seen copies and the tick time are all set to 0L, so the next
          // traffic reading starts from a clean baseline.
          activity.bytesOut = 0L
          activity.bytesIn = 0L
          activity.lastBytesOut = 0L
          activity.lastBytesIn = 0L
          activity.lastTrafficTick = 0L
          activity.refreshTrafficView()
      }
      12 -> {
          // Removes only the token and the logged-in flag. youhu_account and youhu_password stay,
          // and the login dialog reads them again to pre-fill its fields.
          activity.prefs.edit().remove("youhu_jwt").remove("youhu_logged_in").apply()
          activity.loggedIn = false
          Toast.makeText(activity, "已退出登录", Toast.LENGTH_SHORT).show()
          activity.updateLoginButton()
      }
      13 -> {
          val existing = activity.dialog
          // Keeps a second login dialog from opening while one is still showing. activity.dialog
          // is set further down for this check.
          if (existing?.isShowing == true) return
          val dlgLayout = LinearLayout(activity).apply {
              orientation = LinearLayout.VERTICAL
              setPadding(activity.dpToPx(24), activity.dpToPx(20), activity.dpToPx(24), activity.dpToPx(20))
              setBackgroundColor(Color.parseColor("#F5F7FA"))
          }
          dlgLayout.addView(TextView(activity).apply { text = "会员登录"; textSize = 20f; setTypeface(null, Typeface.BOLD); setTextColor(Color.parseColor("#6B9FFF")); gravity = Gravity.CENTER; setPadding(0, 0, 0, activity.dpToPx(8)) })

          dlgLayout.addView(TextView(activity).apply { text = "没有会员？立即注册"; textSize = 13f; setTextColor(Color.parseColor("#6B9FFF")); gravity = Gravity.END; setPadding(0, 0, 0, activity.dpToPx(16)); setOnClickListener(MainClickListener(activity, 14)) })
          val tabLeft = TextView(activity).apply { text = "密码登录"; textSize = 14f; gravity = Gravity.CENTER; setPadding(0, activity.dpToPx(10), 0, activity.dpToPx(10)); setBackgroundColor(Color.parseColor("#6B9FFF")); setTextColor(Color.WHITE) }
          val tabRight = TextView(activity).apply { text = "验证码登录"; textSize = 14f; gravity = Gravity.CENTER; setPadding(0, activity.dpToPx(10), 0, activity.dpToPx(10)); setBackgroundColor(Color.parseColor("#3A3F5A")); setTextColor(Color.WHITE) }
          val tabRow = LinearLayout(activity).apply {
              orientation = LinearLayout.HORIZONTAL
              setPadding(0, 0, 0, activity.dpToPx(16))
              addView(tabLeft, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(0, 0, activity.dpToPx(2), 0) })
              addView(tabRight, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(activity.dpToPx(2), 0, 0, 0) })
          }
          dlgLayout.addView(tabRow)
          val etAccount = EditText(activity).apply { hint = "请输入账号"; textSize = 15f; setPadding(activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12)); setBackgroundColor(Color.WHITE); setTextColor(Color.parseColor("#333333")); setHintTextColor(Color.parseColor("#C0C0C0")); inputType = InputType.TYPE_CLASS_TEXT }
          // 图形验证码相关控件稍后创建并填入，供各监听器共用
          val edtCaptcha = ObjectRef<EditText>()
          val imgCaptcha = ObjectRef<ImageView>()
          val lblCaptcha = ObjectRef<TextView>()
          val captchaRow = ObjectRef<LinearLayout>()
          val captchaSpacer = ObjectRef<View>()
          val lblCaptchaRefresh = ObjectRef<TextView>()
          val captchaLoaded = BooleanRef()
          val btnSendCode = Button(activity).apply { text = "获取验证码"; textSize = 13f; setTextColor(Color.WHITE); setBackgroundColor(Color.parseColor("#6B9FFF")); setPadding(activity.dpToPx(8), activity.dpToPx(10), activity.dpToPx(8), activity.dpToPx(10)); visibility = View.GONE }
          // The button is kept on the activity, and rowAccount below adds it through
          // activity.btnGetCode. It starts GONE.
          activity.btnGetCode = btnSendCode
          btnSendCode.setOnClickListener(ViewClickListener(etAccount, activity, 2))
          val rowAccount = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; addView(etAccount, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(View(activity).apply { layoutParams = LinearLayout.LayoutParams(activity.dpToPx(8), 0) }); addView(activity.btnGetCode, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
          dlgLayout.addView(activity.createLabel("账号")); dlgLayout.addView(rowAccount)
          dlgLayout.addView(activity.createSpacer(activity.dpToPx(14)))
          val etPassword = EditText(activity).apply { hint = "请输入密码"; textSize = 15f; setPadding(activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12)); setBackgroundColor(Color.WHITE); setTextColor(Color.parseColor("#333333")); setHintTextColor(Color.parseColor("#C0C0C0")); inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD }
          val labelPassword = activity.createLabel("密码")
          val spacerPassword = activity.createSpacer(activity.dpToPx(14))
          dlgLayout.addView(labelPassword); dlgLayout.addView(etPassword)
          dlgLayout.addView(spacerPassword)
          // The password is filled in only when an account was saved; otherwise both fields stay
          // empty.
          val savedAccount = activity.prefs.getString("youhu_account", "") ?: ""; if (savedAccount.isNotEmpty()) { etAccount.setText(savedAccount); etPassword.setText(activity.prefs.getString("youhu_password", "") ?: "") }
          // The SMS field lives on the activity and starts hidden, together with its row and
          // spacer, until the code tab is chosen.
          activity.edtSmsCode = EditText(activity).apply { hint = "请输入短信验证码"; textSize = 15f; setPadding(activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12), activity.dpToPx(12)); setBackgroundColor(Color.WHITE); setTextColor(Color.parseColor("#333333")); setHintTextColor(Color.parseColor("#C0C0C0")); inputType = InputType.TYPE_CLASS_NUMBER; visibility = View.GONE }
          val rowSms = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE; addView(activity.edtSmsCode, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)) }
          val spacerSms = activity.createSpacer(activity.dpToPx(14)).apply { visibility = View.GONE }
          dlgLayout.addView(rowSms); dlgLayout.addView(spacerSms)
          // Starts as "password". The tab listeners change it, and LoginClickListener reads it
          // through the same ObjectRef.
          val loginMode = ObjectRef<String>()
          loginMode.element = "password"
          // Both tab listeners are created before the captcha views exist. They receive the
          // ObjectRef holders and read .element only when clicked, after the holders are filled in
          // below.
          tabLeft.setOnClickListener(PasswordModeListener(loginMode, tabLeft, tabRight, etAccount, labelPassword, etPassword, spacerPassword, rowSms, spacerSms, activity, lblCaptcha, captchaRow, captchaSpacer, edtCaptcha, lblCaptchaRefresh, captchaLoaded, imgCaptcha))
          tabRight.setOnClickListener(CodeModeListener(loginMode, tabRight, tabLeft, etAccount, labelPassword, etPassword, spacerPassword, rowSms, spacerSms, activity, lblCaptcha, captchaRow, captchaSpacer, captchaLoaded))
          imgCaptcha.element = ImageView(activity).apply { scaleType = ImageView.ScaleType.FIT_CENTER; adjustViewBounds = true; maxHeight = activity.dpToPx(48); setBackgroundColor(Color.parseColor("#F0F0F0")); visibility = View.GONE }
          lblCaptchaRefresh.element = TextView(activity).apply { text = "看不清？换一张"; textSize = 12f; setTextColor(Color.parseColor("#6B9FFF")); gravity = Gravity.CENTER_VERTICAL; setPadding(activity.dpToPx(8), 0, 0, 0); visibility = View.GONE }
          edtCaptcha.element = EditText(activity).apply { hint = "请输入图形验证码"; textSize = 14f; setPadding(activity.dpToPx(12), activity.dpToPx(10), activity.dpToPx(12), activity.dpToPx(10)); setBackgroundColor(Color.WHITE); setTextColor(Color.parseColor("#333333")); setHintTextColor(Color.parseColor("#C0C0C0")); inputType = InputType.TYPE_CLASS_TEXT; visibility = View.GONE }
          captchaRow.element = LinearLayout(activity).apply { orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL; visibility = View.GONE; addView(edtCaptcha.element, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)); addView(imgCaptcha.element, LinearLayout.LayoutParams(activity.dpToPx(100), ViewGroup.LayoutParams.WRAP_CONTENT)); addView(lblCaptchaRefresh.element) }
          lblCaptcha.element = activity.createLabel("图形验证码").apply { visibility = View.GONE }; captchaSpacer.element = activity.createSpacer(activity.dpToPx(14)).apply { visibility = View.GONE }
          // The refresh label's listener gets the image and input holders, so it can reach the
          // captcha views that are currently in place.
          lblCaptchaRefresh.element.setOnClickListener(ClickActions(imgCaptcha, edtCaptcha, activity))
          dlgLayout.addView(lblCaptcha.element); dlgLayout.addView(captchaRow.element); dlgLayout.addView(captchaSpacer.element)
          val btnLogin = Button(activity).apply { text = "登 录"; textSize = 18f; setTextColor(Color.parseColor("#333333")); setBackgroundColor(Color.parseColor("#6B9FFF")); setPadding(0, activity.dpToPx(14), 0, activity.dpToPx(14)) }
          // The login listener gets the button itself along with the mode holder and the captcha
          // refs.
          btnLogin.setOnClickListener(LoginClickListener(etAccount, etPassword, activity, loginMode, edtCaptcha, btnLogin, imgCaptcha))
          dlgLayout.addView(btnLogin)
          val loginDialog = AlertDialog.Builder(activity).setView(dlgLayout).create()
          // The dialog is stored on the activity so the isShowing check at the top of this branch
          // can find it. The dismiss listener gets the activity too.
          loginDialog.setOnDismissListener(DialogDismissListener(activity))
          activity.dialog = loginDialog
          loginDialog.show()
          // Clicking the password tab after show runs its listener once, so the dialog starts with
          // the password layout. By this point all ObjectRef holders have been filled.
          tabLeft.performClick()
      }
      // If no app can handle the view intent, the exception is swallowed and nothing opens.
      14 -> { try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.vendor.example/regist.htm"))) } catch (_: Exception) {} }
      // Index -1 opens the dialog for a new proxy. Any unlisted mode edits selectedIndex, but only
      // outside multi-select mode and only when that index is within proxyList.
      15 -> activity.showProxyDialog("添加代理", -1)
      else -> if (!activity.multiSelectMode) { val idx = activity.selectedIndex; if (idx in activity.proxyList.indices) activity.showProxyDialog("编辑代理", activity.selectedIndex) }
    }
  }
}
