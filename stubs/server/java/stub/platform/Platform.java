/*
 * Holds the platform's users, identities, groups, conversation views, messages, pictures and codes
 * in memory, filled once by the constructor from seed.json. It answers each HTTP action through
 * call, which picks the handler by action name and turns the answer into JSON with Gson. Call and
 * the accessors at the end are synchronized, so requests on different threads act on one shared
 * state. View and message ids come from two counters that only grow, and a view shows only
 * messages whose id is above its fromMessageId. Nothing is written back to the seed, so changes
 * last only as long as the instance.
 */
package stub.platform;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

/**
 * Part of the stand-in for the school platform (see PlatformStub): its data and the logic of its HTTP actions
 * (../shared/SERVER.md), all in memory and seeded from seed.json. Users, identities, groups and classes with their
 * members, phone flags, codes, conversations (session views, one per owning identity), messages, pictures and
 * feedback; every answer is computed from this state and the request.
 *
 * Conversations: a 1:1 view belongs to one identity and names the other one (picId); both sides have their own
 * view of the same messages. A send to a group or class makes a new group view (sendType 1) for the sender that
 * holds one message per receiver (their group_session_id); each receiver sees its message in its 1:1 view with
 * the sender.
 */
final class Platform {

	static final int SHOW_CELLPHONE = 0;
	static final int UNSHOW_CELLPHONE = 1;

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final SecureRandom RANDOM = new SecureRandom();

	static final class User {
		long id;
		String passport;
		String password;
		String activatedAt;
		final List<Identity> identities = new ArrayList<>();
	}

	static final class Identity {
		long id;
		User user;
		String name;
		String headUrl;
		String remark;
		int userType;
		int phoneFlag;
	}

	static final class Group {
		long id;
		String name;
		int type;
		int schoolGroupType;
		long headTeacherId;
		final List<Identity> members = new ArrayList<>();
	}

	static final class View {
		long id;
		Identity owner;
		int sendType;
		Identity peer;
		String topicName;
		long fromMessageId;
		boolean isNew;
		String createdAt;
	}

	static final class Msg {
		long id;
		Identity sender;
		Identity receiver;
		String contents;
		String sendedAt;
		String imageUrl;
		long groupViewId;
		final Set<Long> hiddenFor = new HashSet<>();
	}

	private final Map<Long, User> users = new LinkedHashMap<>();
	private final Map<Long, Identity> identities = new LinkedHashMap<>();
	private final Map<Long, Group> groups = new LinkedHashMap<>();
	private final List<View> views = new ArrayList<>();
	private final List<Msg> messages = new ArrayList<>();
	private final Map<String, byte[]> pictures = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>();
	private final List<PlatformStub.Feedback> feedback = new ArrayList<>();
	private final List<Long> acks = new ArrayList<>();
	private JsonObject school;
	private final List<String> schoolPictures = new ArrayList<>();
	private long lastViewId = 1000;
	private long lastMessageId = 5000;
	private final BiConsumer<Long, String> pusher;

	/**
	 * @param files reads a seed file by name (seed.json and the pictures it names)
	 * @param pusher sends one push line to every push connection of a user id
	 */
	Platform(Function<String, byte[]> files, BiConsumer<Long, String> pusher) {
		this.pusher = pusher;
		seed(JsonParser.parseString(new String(files.apply("seed.json"), StandardCharsets.UTF_8)).getAsJsonObject(), files);
	}

	// ---------------------------------------------------------------- seed

	private void seed(JsonObject seed, Function<String, byte[]> files) {
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("pictures").entrySet()) {
			pictures.put(e.getKey(), files.apply(e.getValue().getAsString()));
		}
		school = seed.getAsJsonObject("school");
		for (JsonElement p : school.getAsJsonArray("pictures")) {
			schoolPictures.add(p.getAsString());
		}
		for (JsonElement ue : seed.getAsJsonArray("users")) {
			JsonObject uo = ue.getAsJsonObject();
			User u = new User();
			u.id = uo.get("id").getAsLong();
			u.passport = uo.get("passport").getAsString();
			u.password = uo.get("password").getAsString();
			u.activatedAt = uo.get("activatedAt").isJsonNull() ? null : uo.get("activatedAt").getAsString();
			for (JsonElement ie : uo.getAsJsonArray("identities")) {
				JsonObject io = ie.getAsJsonObject();
				Identity i = new Identity();
				i.id = io.get("id").getAsLong();
				i.user = u;
				i.name = io.get("name").getAsString();
				i.headUrl = io.get("headUrl").getAsString();
				i.remark = io.get("remark").getAsString();
				i.userType = io.get("userType").getAsInt();
				i.phoneFlag = io.has("phoneFlag") ? io.get("phoneFlag").getAsInt() : SHOW_CELLPHONE;
				u.identities.add(i);
				identities.put(i.id, i);
			}
			users.put(u.id, u);
		}
		for (JsonElement ge : seed.getAsJsonArray("groups")) {
			JsonObject go = ge.getAsJsonObject();
			Group g = new Group();
			g.id = go.get("id").getAsLong();
			g.name = go.get("name").getAsString();
			g.type = go.get("type").getAsInt();
			g.schoolGroupType = go.get("schoolGroupType").getAsInt();
			g.headTeacherId = go.get("headTeacher").getAsLong();
			for (JsonElement m : go.getAsJsonArray("members")) {
				g.members.add(identities.get(m.getAsLong()));
			}
			groups.put(g.id, g);
		}
		// seeded messages go through the same path as new_message.action (without pushes)
		for (JsonElement me : seed.getAsJsonArray("messages")) {
			JsonObject mo = me.getAsJsonObject();
			Identity from = identities.get(mo.get("from").getAsLong());
			String at = mo.get("at").getAsString();
			String image = mo.has("imageUrl") ? mo.get("imageUrl").getAsString() : "0";
			String contents = mo.get("contents").getAsString();
			List<Msg> sent = new ArrayList<>();
			if (mo.has("to")) {
				Identity to = identities.get(mo.get("to").getAsLong());
				pairView(from, to, at);
				sent.add(send(from, to, contents, image, 0, at, false));
			} else {
				Group g = groups.get(mo.get("group").getAsLong());
				View gv = newView(from, 1, null, g.name, at);
				for (Identity to : receivers(g, from)) {
					sent.add(send(from, to, contents, image, gv.id, at, false));
				}
			}
			if (mo.has("read") && mo.get("read").getAsBoolean()) {
				for (Msg m : sent) {
					findPairView(m.receiver, m.sender).isNew = false;
				}
			}
		}
	}

	// ---------------------------------------------------------------- dispatch

	/** Runs one action; null means there is no such action. */
	synchronized String call(String action, Map<String, String> p, FormParser.Form form) {
		Object answer;
		switch (action) {
		case "login": answer = login(p); break;
		case "find_pwd": answer = findPwd(p); break;
		case "reset_pwd": answer = resetPwd(p); break;
		case "change_pwd": answer = changePwd(p); break;
		case "change_phone": answer = changePhone(p); break;
		case "set_new_phone": answer = setNewPhone(p); break;
		case "feedback": answer = feedback(p); break;
		case "set_head_img": answer = setHeadImg(p); break;
		case "getContact": answer = getContact(p); break;
		case "updateShowPhone": answer = updateShowPhone(p); break;
		case "getSchoolClassTeacher": answer = getSchoolClassTeacher(p); break;
		case "session_view_v2": answer = sessionViewV2(p); break;
		case "delete_session_view": answer = deleteSessionView(p); break;
		case "update_session_view": answer = updateSessionView(p); break;
		case "message_list": answer = messageList(p); break;
		case "message_list_v2": answer = messageListV2(p); break;
		case "new_message": answer = newMessage(p, form); break;
		case "delete_message": answer = deleteMessage(p); break;
		default: return null;
		}
		return GSON.toJson(answer);
	}

	// ---------------------------------------------------------------- account

	private Object login(Map<String, String> p) {
		User u = byPassport(p.get("passport"));
		if (u == null || !u.password.equals(p.get("password"))) {
			return fail("用户名或密码错误");
		}
		return loginAnswer(u);
	}

	private Object findPwd(Map<String, String> p) {
		String phone = p.get("cellphone");
		if (byPassport(phone) == null) {
			return fail("您输入的手机号码尚未注册");
		}
		return obj("result", "success", "code", sendCode(phone, p.get("code")));
	}

	private Object resetPwd(Map<String, String> p) {
		User u = byPassport(p.get("passport"));
		String pwd = p.getOrDefault("new_pwd", "");
		if (u == null || pwd.isEmpty()) {
			return fail("您的账号不存在");
		}
		if (!issued(u.passport, p.get("code"))) {
			return fail("验证码不正确");
		}
		u.password = pwd;
		codes.remove(u.passport);
		return loginAnswer(u);
	}

	private Object changePwd(Map<String, String> p) {
		User u = user(p.get("user_id"));
		String pwd = p.getOrDefault("new_password", "");
		if (u == null || !u.passport.equals(p.get("passport")) || !u.password.equals(p.get("old_password"))) {
			return fail("原密码不对");
		}
		if (pwd.isEmpty()) {
			return fail("新密码不能为空");
		}
		u.password = pwd;
		return obj("result", "success", "user", userJson(u));
	}

	private Object changePhone(Map<String, String> p) {
		User u = user(p.get("user_id"));
		String phone = p.getOrDefault("new_phone", "");
		if (u == null || !phone.matches("1\\d{10}")) {
			return fail("手机号码有误");
		}
		if (byPassport(phone) != null) {
			return fail("您输入的手机号码已存在");
		}
		return obj("result", "success", "code", sendCode(phone, p.get("code")), "new_phone", phone);
	}

	private Object setNewPhone(Map<String, String> p) {
		User u = user(p.get("user_id"));
		String phone = p.getOrDefault("new_phone", "");
		if (u == null || !phone.matches("1\\d{10}")) {
			return fail("手机号码有误");
		}
		if (byPassport(phone) != null) {
			return fail("您输入的手机号码已存在");
		}
		if (!issued(phone, p.get("code"))) {
			return fail("验证码不正确");
		}
		u.passport = phone;
		codes.remove(phone);
		return obj("result", "success");
	}

	private Object feedback(Map<String, String> p) {
		User u = user(p.get("user_id"));
		String contents = p.getOrDefault("contents", "");
		if (u == null || contents.trim().isEmpty()) {
			return fail("意见反馈提交失败");
		}
		feedback.add(new PlatformStub.Feedback(u.id, p.getOrDefault("contact", ""), contents));
		return obj("result", "success");
	}

	private Object setHeadImg(Map<String, String> p) {
		User u = user(p.get("user_id"));
		Identity i = identity(p.get("identity_id"));
		if (u == null || i == null || i.user != u) {
			return fail("身份不存在");
		}
		byte[] picture;
		try {
			picture = Base64.getMimeDecoder().decode(p.getOrDefault("imgStr", ""));
		} catch (IllegalArgumentException e) {
			return fail("头像数据有误");
		}
		if (picture.length == 0) {
			return fail("头像数据有误");
		}
		i.headUrl = store("upload/head/h", picture);
		// the first head set activates the account (activatedAt null sends the user to the head screen)
		if (u.activatedAt == null) {
			u.activatedAt = now();
		}
		return obj("result", "success", "identityList", identityList(u), "identityContentList", remarks(u));
	}

	private Map<String, Object> loginAnswer(User u) {
		return obj("result", "success", "user", userJson(u), "identityList", identityList(u),
				"identityContentList", remarks(u));
	}

	/** The code "sent by SMS" to a phone: the one the client still holds is sent again, else a new one. */
	private String sendCode(String phone, String held) {
		String code = codes.get(phone);
		if (held == null || code == null || !code.equals(held)) {
			code = String.format("%06d", RANDOM.nextInt(1000000));
			codes.put(phone, code);
		}
		return code;
	}

	/** Whether the code a request carries is the one last sent to that phone. */
	private boolean issued(String phone, String code) {
		return code != null && code.equals(codes.get(phone));
	}

	// ---------------------------------------------------------------- contacts and school

	private Object getContact(Map<String, String> p) {
		User u = user(p.get("user_id"));
		Identity self = identity(p.get("identityId"));
		if (u == null || self == null || self.user != u) {
			return fail("身份不存在");
		}
		List<Object> groupRows = new ArrayList<>();
		Map<Long, Object> contacts = new LinkedHashMap<>();
		for (Group g : groups.values()) {
			if (!g.members.contains(self)) {
				continue;
			}
			List<Object> teachers = new ArrayList<>();
			List<Object> parents = new ArrayList<>();
			for (Identity m : g.members) {
				if (m == self) {
					continue;
				}
				if (m.userType == 0) {
					parents.add(List.of(m.id, m.name, m.headUrl, m.user.passport, "", 0, m.phoneFlag));
				} else {
					teachers.add(List.of(m.id, m.name, m.headUrl, m.user.passport));
				}
				contacts.put(m.id, List.of(m.id, m.name, m.headUrl, m.user.passport, "", m.userType, m.phoneFlag));
			}
			groupRows.add(List.of(g.id, g.name, g.type, teachers, parents, String.valueOf(g.headTeacherId), g.schoolGroupType));
		}
		return List.of(groupRows, new ArrayList<>(contacts.values()));
	}

	private Object updateShowPhone(Map<String, String> p) {
		User u = user(p.get("user_id"));
		Identity i = identity(p.get("identityId"));
		String type = p.get("type");
		if (u == null || i == null || i.user != u || !("0".equals(type) || "1".equals(type))) {
			return fail("手机号隐私设置失败");
		}
		// "1" comes from the show button, "0" from the hide button
		i.phoneFlag = "1".equals(type) ? SHOW_CELLPHONE : UNSHOW_CELLPHONE;
		return obj("result", "success");
	}

	private Object getSchoolClassTeacher(Map<String, String> p) {
		if (identity(p.get("identity_id")) == null) {
			return fail("身份不存在");
		}
		List<Object> pics = new ArrayList<>();
		for (String path : schoolPictures) {
			pics.add(obj("picUrl", path));
		}
		return obj("school", obj("id", school.get("id").getAsLong(), "name", school.get("name").getAsString(),
				"jinkuang", school.get("jinkuang").getAsString(), "jianjie", school.get("jianjie").getAsString()),
				"school_pic_list", pics);
	}

	// ---------------------------------------------------------------- conversations

	private Object sessionViewV2(Map<String, String> p) {
		Identity i = identity(p.get("identity_id"));
		if (i == null) {
			return fail("身份不存在");
		}
		List<View> list = new ArrayList<>();
		for (View v : views) {
			if (v.owner == i) {
				list.add(v);
			}
		}
		list.sort(Comparator.comparing(this::updatedAt).thenComparing(v -> v.id).reversed());
		int count = 10;
		if (p.containsKey("client_count")) {
			count = (int) num(p.get("client_count"));
		} else {
			String before = p.getOrDefault("client_date", "");
			if (!before.isEmpty()) {
				list.removeIf(v -> updatedAt(v).compareTo(before) >= 0);
			}
		}
		List<Object> out = new ArrayList<>();
		for (View v : list.subList(0, Math.max(0, Math.min(count, list.size())))) {
			out.add(viewJson(v));
		}
		return obj("identity_id", i.id, "list", out);
	}

	private Object deleteSessionView(Map<String, String> p) {
		User u = user(p.get("user_id"));
		View v = view(p.get("session_view_id"));
		if (u == null || v == null || v.owner.user != u) {
			return obj("result", false);
		}
		views.remove(v);
		return obj("result", true);
	}

	private Object updateSessionView(Map<String, String> p) {
		View v = view(p.get("session_view_id"));
		if (v == null) {
			return fail("会话不存在");
		}
		v.isNew = false;
		return obj("result", "success");
	}

	private Object messageList(Map<String, String> p) {
		View v = view(p.get("session_view_id"));
		if (v == null) {
			return fail("会话不存在");
		}
		long after = num(p.get("lastMessageId"));
		List<Object> list = new ArrayList<>();
		for (Msg m : visible(v)) {
			if (m.id > after) {
				list.add(msgJson(m, v));
			}
		}
		List<Object> heads = v.peer == null ? List.of() : List.of(obj("otherHeadUrl", v.peer.headUrl));
		return obj("headUrls", heads, "messageList", list, "session_view", viewJson(v));
	}

	private Object messageListV2(Map<String, String> p) {
		View v = view(p.get("session_view_id"));
		if (v == null) {
			return fail("会话不存在");
		}
		long before = num(p.get("lastMessageId"));
		List<Msg> all = visible(v);
		List<Object> list = new ArrayList<>();
		for (int k = all.size() - 1; k >= 0 && list.size() < 10; k--) {
			if (before <= 0 || all.get(k).id < before) {
				list.add(msgJson(all.get(k), v));
			}
		}
		return obj("messageList", list, "session_view", viewJson(v));
	}

	/**
	 * Both forms: from a chat (lastMessageId given, one receiver in users) and from the write screen (users, groups,
	 * classes). One message per receiver; a group or class gets a new group view of the sender.
	 */
	private Object newMessage(Map<String, String> p, FormParser.Form form) {
		User u = user(p.get("user_id"));
		Identity from = identity(p.get("identityId"));
		if (u == null || from == null || from.user != u) {
			return fail("发送者身份不存在");
		}
		String contents = p.getOrDefault("contents", "");
		if (contents.length() > 1000) {
			return fail("发送内容长度不能大于1000个字");
		}
		boolean upload = "image".equals(p.get("img"));
		String forward = p.getOrDefault("forward_image", "");
		if (upload && (form.file == null || form.file.length == 0)) {
			return fail("图片上传失败");
		}
		if (!upload && !forward.isEmpty() && !pictures.containsKey(forward)) {
			return fail("转发的图片不存在");
		}
		if (contents.trim().isEmpty() && !upload && forward.isEmpty()) {
			return fail("发送内容不能为空");
		}
		List<Identity> persons = new ArrayList<>();
		for (long id : ids(p.get("users"))) {
			Identity to = identities.get(id);
			if (to == null) {
				return fail("收信人不存在");
			}
			if (to != from && !persons.contains(to)) {
				persons.add(to);
			}
		}
		Map<Group, List<Identity>> targets = new LinkedHashMap<>();
		for (String key : new String[] { "groups", "classes" }) {
			for (long id : ids(p.get(key))) {
				Group g = groups.get(id);
				if (g == null || (g.type == 0) != key.equals("classes") || !g.members.contains(from)) {
					return fail("classes".equals(key) ? "班级不存在" : "群组不存在");
				}
				if (!receivers(g, from).isEmpty()) {
					targets.put(g, receivers(g, from));
				}
			}
		}
		if (persons.isEmpty() && targets.isEmpty()) {
			return fail("请选择一个联系人");
		}
		String image = upload ? store("upload/message/m", form.file) : forward.isEmpty() ? "0" : forward;
		String now = now();
		Map<View, List<Msg>> made = new LinkedHashMap<>();
		for (Identity to : persons) {
			View sv = pairView(from, to, now);
			made.computeIfAbsent(sv, k -> new ArrayList<>()).add(send(from, to, contents, image, 0, now, true));
		}
		for (Map.Entry<Group, List<Identity>> t : targets.entrySet()) {
			View gv = newView(from, 1, null, t.getKey().name, now);
			List<Msg> list = new ArrayList<>();
			for (Identity to : t.getValue()) {
				list.add(send(from, to, contents, image, gv.id, now, true));
			}
			made.put(gv, list);
		}
		View primary = made.keySet().iterator().next();
		if (p.containsKey("lastMessageId")) {
			long after = num(p.get("lastMessageId"));
			List<Object> list = new ArrayList<>();
			for (Msg m : visible(primary)) {
				if (m.id > after) {
					list.add(msgJson(m, primary));
				}
			}
			return obj("result", "success", "message", msgJson(made.get(primary).get(0), primary),
					"messageList", list, "session_view", viewJson(primary));
		}
		List<Object> list = new ArrayList<>();
		for (Msg m : made.get(primary)) {
			list.add(msgJson(m, primary));
		}
		List<Object> others = new ArrayList<>();
		for (View v : made.keySet()) {
			if (v != primary) {
				others.add(viewJson(v));
			}
		}
		return obj("result", "success", "session_view", viewJson(primary), "messageList", list, "groupSessionView", others);
	}

	/** Hides the message for the asking side; "last" (and the view goes) when its view has none left. */
	private Object deleteMessage(Map<String, String> p) {
		User u = user(p.get("user_id"));
		long id = num(p.get("message_id"));
		Msg m = null;
		for (Msg x : messages) {
			if (x.id == id) {
				m = x;
			}
		}
		if (u == null || m == null) {
			return fail("消息不存在");
		}
		View v;
		if (m.sender.user == u && !m.hiddenFor.contains(m.sender.id)) {
			m.hiddenFor.add(m.sender.id);
			v = m.groupViewId != 0 ? view(String.valueOf(m.groupViewId)) : findPairView(m.sender, m.receiver);
		} else if (m.receiver.user == u && !m.hiddenFor.contains(m.receiver.id)) {
			m.hiddenFor.add(m.receiver.id);
			v = findPairView(m.receiver, m.sender);
		} else {
			return fail("消息不存在");
		}
		if (v != null && visible(v).isEmpty()) {
			views.remove(v);
			return obj("result", "last");
		}
		return obj("result", "success");
	}

	private Msg send(Identity from, Identity to, String contents, String image, long groupViewId, String at, boolean push) {
		View rv = pairView(to, from, at);
		Msg m = new Msg();
		m.id = ++lastMessageId;
		m.sender = from;
		m.receiver = to;
		m.contents = contents;
		m.imageUrl = image;
		m.groupViewId = groupViewId;
		m.sendedAt = at;
		messages.add(m);
		rv.isNew = true;
		if (push) {
			pusher.accept(to.user.id, GSON.toJson(obj("message_id", m.id, "message_content", m.contents,
					"session_view_topic_name", from.name, "session_view_id", rv.id, "identity_id", to.id,
					"send_identity_id", from.id, "receiver_user_type", from.userType, "sesssion_view_updated_at", at,
					"session_view_headUrl", from.headUrl, "session_view_content", m.contents, "message_url", m.imageUrl,
					"receiver_identity_id", to.id, "send_identity_head_url", from.headUrl,
					"receiver_identity_head_url", to.headUrl)));
		}
		return m;
	}

	private View findPairView(Identity owner, Identity peer) {
		for (View v : views) {
			if (v.owner == owner && v.sendType == 0 && v.peer == peer) {
				return v;
			}
		}
		return null;
	}

	/** The owner's 1:1 view with peer; a new one (after a delete: showing only later messages) when missing. */
	private View pairView(Identity owner, Identity peer, String at) {
		View v = findPairView(owner, peer);
		return v != null ? v : newView(owner, 0, peer, null, at);
	}

	private View newView(Identity owner, int sendType, Identity peer, String topicName, String at) {
		View v = new View();
		v.id = ++lastViewId;
		v.owner = owner;
		v.sendType = sendType;
		v.peer = peer;
		v.topicName = topicName;
		v.fromMessageId = lastMessageId;
		v.createdAt = at;
		views.add(v);
		return v;
	}

	/** The messages the view's owner sees in it, oldest first. */
	private List<Msg> visible(View v) {
		List<Msg> list = new ArrayList<>();
		for (Msg m : messages) {
			if (m.id <= v.fromMessageId || m.hiddenFor.contains(v.owner.id)) {
				continue;
			}
			boolean in;
			if (v.sendType == 0) {
				boolean pair = (m.sender == v.owner && m.receiver == v.peer) || (m.sender == v.peer && m.receiver == v.owner);
				// the sender's copies of a group send live in its group view
				in = pair && !(m.sender == v.owner && m.groupViewId != 0);
			} else {
				in = m.groupViewId == v.id;
			}
			if (in) {
				list.add(m);
			}
		}
		return list;
	}

	private String updatedAt(View v) {
		List<Msg> list = visible(v);
		return list.isEmpty() ? v.createdAt : list.get(list.size() - 1).sendedAt;
	}

	private static List<Identity> receivers(Group g, Identity from) {
		List<Identity> list = new ArrayList<>(g.members);
		list.remove(from);
		return list;
	}

	// ---------------------------------------------------------------- JSON

	private Map<String, Object> viewJson(View v) {
		List<Msg> list = visible(v);
		Msg last = list.isEmpty() ? null : list.get(list.size() - 1);
		return obj("id", v.id, "topicName", v.peer != null ? v.peer.name : v.topicName,
				"contents", last == null ? "" : last.contents, "isNew", v.isNew ? 1 : 0, "sendType", v.sendType,
				"picId", v.peer != null ? v.peer.id : 0, "updatedAt", updatedAt(v), "lastMessageId", last == null ? 0 : last.id,
				"headUrl", v.peer != null ? v.peer.headUrl : "0", "receiverUserType", v.peer != null ? v.peer.userType : 0);
	}

	private static Map<String, Object> msgJson(Msg m, View v) {
		return obj("id", m.id, "sessionViewId", v.id, "sendIdentityId", m.sender.id, "receiveIdentityId", m.receiver.id,
				"contents", m.contents, "sendedAt", m.sendedAt, "imageUrl", m.imageUrl,
				"group_session_id", String.valueOf(m.groupViewId), "sendIdentityHeadUrl", m.sender.headUrl,
				"receiverHeadUrl", m.receiver.headUrl, "receiverName", m.receiver.name);
	}

	private static Map<String, Object> userJson(User u) {
		return obj("id", u.id, "passport", u.passport, "password", u.password, "cellphone", u.passport,
				"activatedAt", u.activatedAt);
	}

	private List<Object> identityList(User u) {
		List<Object> list = new ArrayList<>();
		for (Identity i : u.identities) {
			int unread = 0;
			for (View v : views) {
				if (v.owner == i && v.isNew) {
					unread++;
				}
			}
			list.add(obj("id", i.id, "name", i.name, "headUrl", i.headUrl, "userType", i.userType, "newCount", unread));
		}
		return list;
	}

	private static List<Object> remarks(User u) {
		List<Object> list = new ArrayList<>();
		for (Identity i : u.identities) {
			list.add(obj("identity_id", i.id, "remark", i.remark));
		}
		return list;
	}

	private static Map<String, Object> fail(String info) {
		return obj("result", "fail", "resultinfo", info);
	}

	static Map<String, Object> obj(Object... keysAndValues) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int k = 0; k < keysAndValues.length; k += 2) {
			map.put((String) keysAndValues[k], keysAndValues[k + 1]);
		}
		return map;
	}

	// ---------------------------------------------------------------- lookups

	private User byPassport(String passport) {
		for (User u : users.values()) {
			if (u.passport.equals(passport)) {
				return u;
			}
		}
		return null;
	}

	private User user(String id) {
		return users.get(num(id));
	}

	private Identity identity(String id) {
		return identities.get(num(id));
	}

	private View view(String id) {
		long n = num(id);
		for (View v : views) {
			if (v.id == n) {
				return v;
			}
		}
		return null;
	}

	private static long num(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** "5,9," → [5, 9]; null or "" → []. */
	private static List<Long> ids(String list) {
		List<Long> out = new ArrayList<>();
		if (list != null) {
			for (String s : list.split(",")) {
				if (!s.trim().isEmpty()) {
					out.add(num(s));
				}
			}
		}
		return out;
	}

	private String store(String prefix, byte[] picture) {
		String path = prefix + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		pictures.put(path, picture);
		return path;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	// ---------------------------------------------------------------- for the picture host, the push server and tests

	synchronized byte[] picture(String path) {
		return pictures.get(path);
	}

	synchronized Long userIdByPassport(String passport) {
		User u = byPassport(passport);
		return u == null ? null : u.id;
	}

	synchronized void ack(long messageId) {
		acks.add(messageId);
	}

	synchronized List<Long> acks() {
		return new ArrayList<>(acks);
	}

	synchronized List<PlatformStub.Feedback> feedbackList() {
		return new ArrayList<>(feedback);
	}

	synchronized int phoneFlag(long identityId) {
		return identities.get(identityId).phoneFlag;
	}

	synchronized String code(String phone) {
		return codes.get(phone);
	}

	synchronized List<String> messageContents(long sessionViewId) {
		View v = view(String.valueOf(sessionViewId));
		List<String> list = new ArrayList<>();
		if (v != null) {
			for (Msg m : visible(v)) {
				list.add(m.contents);
			}
		}
		return list;
	}

	/** passport / password, role and name of each seeded login, for the start banner. */
	synchronized List<String> logins() {
		List<String> lines = new ArrayList<>();
		String[] roles = { "parent", "teacher", "employee" };
		for (User u : users.values()) {
			StringBuilder b = new StringBuilder(u.passport + " / " + u.password);
			for (Identity i : u.identities) {
				b.append("  ").append(roles[i.userType]).append(' ').append(i.name).append(" (").append(i.remark).append(')');
			}
			if (u.activatedAt == null) {
				b.append("  [not activated]");
			}
			lines.add(b.toString());
		}
		return lines;
	}
}
