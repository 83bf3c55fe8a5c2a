// Stands in for the app's backend: scale profiles and weight records (Device_Scale.*).
package backend;

import android.graphics.PointF;

import backend.Backend.Call;
import backend.Backend.Fail;
import com.garmedex.scale.tools.BabyDataMrg;
import com.garmedex.scale.tools.GravidaDataUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.*;

import static backend.Backend.m;

public class Scales {

	/** ScaleInfo: heights in mm, weights in g, dates in epoch seconds. */
	public static class Profile {
		public int type = -1, age; public String gender = ""; public long birthday, expect_born_date;
		public double height, weight, weight_before_born, weight_after_born;
		public final List<Baby> babys = new ArrayList<>();
	}

	public static class Baby { public String gender = ""; public long birthday; public double height, weight; }

	static class Record { String uuid; int pos, type; long date; Map<String, Object> view; }

	static final long DAY = 86400;
	// the app's reference tables (GravidaDataUtil, BabyDataMrg), their values as doubles
	// pregnancy gain bands (kg) at weeks WEEK by pre-pregnancy BMI class: {min..., max...}
	static final int[] WEEK = GravidaDataUtil.WEEK;
	static final double[][][] GAIN = {band(GravidaDataUtil.OFFSET_WEIGHT_0), band(GravidaDataUtil.OFFSET_WEIGHT_1),
			band(GravidaDataUtil.OFFSET_WEIGHT_2), band(GravidaDataUtil.OFFSET_WEIGHT_3)};
	// baby weight bands (kg) by days since birth DAYS: male low/up, female low/up
	static final int[] DAYS = BabyDataMrg.DAYS;
	static final double[][] BABY = {kg(BabyDataMrg.MALE_LOWS), kg(BabyDataMrg.MALE_UPS), kg(BabyDataMrg.FEMALE_LOWS), kg(BabyDataMrg.FEMALE_UPS)};

	final Backend b;
	final List<Record> records = new ArrayList<>();

	Scales(Backend b) {
		this.b = b;
		b.on("Device_Scale.GetInfo", true, c -> m("info", json(c.me.prof)));
		b.on("Device_Scale.SetCommonInfo", true, c -> {
			Profile p = setMother(c);
			if (c.has("gender")) p.gender = c.s("gender");
			if (c.has("age")) p.age = c.i("age", 0);
			if (c.has("weight")) { if (p.type == 2) p.weight_after_born = c.d("weight", 0); else p.weight = c.d("weight", 0); }
			return m("msg", "设置成功");
		});
		b.on("Device_Scale.SetPregnantMotherInfo", true, c -> {
			Profile p = setMother(c);
			if (c.has("expect_born_date")) p.expect_born_date = c.l("expect_born_date", 0);
			return m("msg", "设置成功");
		});
		b.on("Device_Scale.SetBabyInfo", true, c -> {
			Profile p = c.me.prof;
			setType(p, c);
			if (p.babys.isEmpty()) p.babys.add(new Baby());
			Baby y = p.babys.get(0);
			if (c.has("gender")) y.gender = c.s("gender");
			if (c.has("birthday")) y.birthday = c.l("birthday", 0);
			if (c.has("weight")) y.weight = c.d("weight", 0);
			if (c.has("height")) y.height = c.d("height", 0);
			return m("msg", "设置成功");
		});
		b.on("Device_Scale.UploadWeight", true, c -> {
			Profile p = c.me.prof;
			int type = c.i("type", p.type);
			double w = c.d("weight", 0);
			if (w <= 0) throw new Fail("体重数据有误");
			List<Object> out = new ArrayList<>();
			long now = Backend.now();
			out.add(store(c.me.uuid, p, 0, type, w, now));
			if (c.d("baby_weight", 0) > 0) out.add(store(c.me.uuid, p, 1, type, c.d("baby_weight", 0), now));
			return m("weights", out, "msg", "保存成功");
		});
		b.on("Device_Scale.CalculateStatus", true, c -> {
			Profile p = c.me.prof;
			int type = c.i("type", p.type), pos = c.i("baby_position", 0);
			List<Object> out = new ArrayList<>();
			if (c.has("weights")) {
				JsonElement arr = Backend.json(c.s("weights"), "weights");
				if (!arr.isJsonArray()) throw new Fail(400, 0, "参数错误: weights");
				for (JsonElement e : arr.getAsJsonArray()) {
					JsonObject o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
					if (!o.has("weight")) throw new Fail(400, 0, "参数错误: weights");
					out.add(assess(p, pos, type, o.get("weight").getAsDouble(), o.has("report_date") ? o.get("report_date").getAsLong() : Backend.now()));
				}
			} else {
				List<Record> mine = list(c.me.uuid, pos, type);
				if (!mine.isEmpty()) out.add(assess(p, pos, type, ((Number) mine.get(0).view.get("weight")).doubleValue(), mine.get(0).date));
			}
			return m("weights", out);
		});
		b.on("Device_Scale.GetWeightList", true, c -> {
			List<Record> all = list(c.me.uuid, c.i("baby_position", 0), c.i("type", -1));
			if (c.i("get_newest_for_everyday", 0) == 1) all = newestPerDay(all);
			List<Object> out = new ArrayList<>();
			for (Record r : Backend.page(all, c, 20)) out.add(r.view);
			return m("weights", out);
		});
		b.on("Device_Scale.GetWeightListBetweenDate", true, c -> {
			List<Record> all = list(c.me.uuid, c.i("baby_position", 0), c.i("type", -1));
			String lo = c.need("little_date"), hi = c.need("big_date");
			List<Object> out = new ArrayList<>();
			List<Record> days = newestPerDay(all);
			Collections.reverse(days);
			for (Record r : days) {
				String d = Backend.shortDate(r.date);
				if (d.compareTo(lo) >= 0 && d.compareTo(hi) <= 0) out.add(r.view);
			}
			return m("weights", out, "first_scale_date", all.isEmpty() ? null : Backend.shortDate(all.get(all.size() - 1).date));
		});
	}

	/** The caller's profile with what SetCommonInfo and SetPregnantMotherInfo both set: type, birthday, height, weight before birth. */
	static Profile setMother(Call c) throws Fail {
		Profile p = c.me.prof;
		setType(p, c);
		if (c.has("birthday")) p.birthday = c.l("birthday", 0);
		if (c.has("height")) p.height = c.d("height", 0);
		if (c.has("weight_before_born")) p.weight_before_born = c.d("weight_before_born", 0);
		return p;
	}

	/** A gain band of the app, {x (min) a week..., y (max) a week...}. */
	static double[][] band(PointF[] weeks) {
		double[][] r = new double[2][weeks.length];
		for (int i = 0; i < weeks.length; i++) { r[0][i] = kg(weeks[i].x); r[1][i] = kg(weeks[i].y); }
		return r;
	}

	static double[] kg(float[] values) {
		double[] r = new double[values.length];
		for (int i = 0; i < values.length; i++) r[i] = kg(values[i]);
		return r;
	}

	/** The float as the double of the same decimal (3.45f as 3.45), so that bands compare as the written values. */
	static double kg(float value) { return Double.parseDouble(Float.toString(value)); }

	static void setType(Profile p, Call c) throws Fail {
		if (!c.has("type")) return;
		int t = c.i("type", -1);
		if (t < -1 || t > 2) throw new Fail(400, 0, "参数错误: type");
		p.type = t;
		if (p.babys.isEmpty()) p.babys.add(new Baby()); // the app reads babys.get(0) of any set profile
	}

	Map<String, Object> store(String uuid, Profile p, int pos, int type, double grams, long date) {
		Record r = new Record();
		r.uuid = uuid; r.pos = pos; r.type = type; r.date = date;
		r.view = assess(p, pos, type, grams, date);
		r.view.put("baby_position", pos);
		r.view.put("type", type);
		records.add(r);
		return r.view;
	}

	/** Records of a user and position (and type when >= 0), newest first. */
	List<Record> list(String uuid, int pos, int type) {
		List<Record> r = new ArrayList<>();
		for (int i = records.size() - 1; i >= 0; i--) {
			Record x = records.get(i);
			if (x.uuid.equals(uuid) && x.pos == pos && (type < 0 || x.type == type)) r.add(x);
		}
		r.sort((x, y) -> Long.compare(y.date, x.date));
		return r;
	}

	static List<Record> newestPerDay(List<Record> newestFirst) {
		Set<String> seen = new HashSet<>();
		List<Record> r = new ArrayList<>();
		for (Record x : newestFirst) if (seen.add(Backend.shortDate(x.date))) r.add(x);
		return r;
	}

	/** Status, tips and daily kcal for one weighing, from the profile and the reference tables. */
	static Map<String, Object> assess(Profile p, int pos, int type, double grams, long date) {
		double kg = grams / 1000, m = (pos == 1 && !p.babys.isEmpty() ? p.babys.get(0).height : p.height) / 1000, bmi = m > 0 ? kg / (m * m) : 0;
		String status, tips, recipe;
		int cal;
		if (pos == 1) {
			Baby y = p.babys.isEmpty() ? new Baby() : p.babys.get(0);
			int days = (int) Math.max(0, (date - y.birthday) / DAY), n = DAYS.length - 1, row = "male".equals(y.gender) ? 0 : 2;
			double lo = BABY[row][n], up = BABY[row + 1][n];
			for (int i = 0; i < n; i++)
				if (days >= DAYS[i] && days < DAYS[i + 1]) { // same interpolation as the app's BabyDataMrg
					double f = (days - DAYS[i]) / (double) (DAYS[i + 1] - DAYS[i] - 1);
					lo = BABY[row][i] + (BABY[row][i + 1] - BABY[row][i]) * f;
					up = BABY[row + 1][i] + (BABY[row + 1][i + 1] - BABY[row + 1][i]) * f;
				}
			status = kg < lo ? "偏低" : kg > up ? "偏高" : "正常";
			tips = String.format("宝宝出生第%d天，当前体重%.1fkg，参考范围%.1f~%.1fkg", days + 1, kg, lo, up);
			recipe = days < 180 ? "坚持母乳喂养，按需哺乳" : "逐步添加辅食，注意营养均衡";
			cal = (int) Math.round(kg * (days < 180 ? 95 : days < 365 ? 85 : 80));
		} else {
			int age = p.birthday > 0 ? (int) ((Backend.now() - p.birthday) / (365 * DAY + DAY / 4)) : p.age;
			double base = 10 * kg + 625 * m - 5 * age + ("male".equals(p.gender) ? 5 : -161);
			if (type == 1) {
				double before = p.weight_before_born / 1000, bmi0 = m > 0 && before > 0 ? before / (m * m) : 22;
				int cls = bmi0 < 18.5 ? 0 : bmi0 < 25 ? 1 : bmi0 < 30 ? 2 : 3;
				int week = p.expect_born_date > 0 ? (int) Math.max(0, Math.min(40, (date - (p.expect_born_date - 280 * DAY)) / (7 * DAY))) : 0, i = 0;
				while (i < WEEK.length - 2 && week > WEEK[i + 1]) i++;
				double f = (week - WEEK[i]) / (double) (WEEK[i + 1] - WEEK[i]);
				double lo = GAIN[cls][0][i] + (GAIN[cls][0][i + 1] - GAIN[cls][0][i]) * f, up = GAIN[cls][1][i] + (GAIN[cls][1][i + 1] - GAIN[cls][1][i]) * f;
				double gain = before > 0 ? kg - before : 0;
				status = gain < lo ? "偏低" : gain > up ? "偏高" : "正常";
				tips = String.format("当前孕%d周，已增重%.1fkg，建议增重范围%.1f~%.1fkg", week, gain, lo, up);
				recipe = status.equals("偏低") ? "适当增加优质蛋白和主食，少食多餐" : status.equals("偏高") ? "控制甜食和油脂，多吃粗粮和蔬菜" : "保持均衡饮食，多吃蔬菜水果";
				cal = (int) Math.round((10 * (before > 0 ? before : kg) + 625 * m - 5 * age - 161) * 1.3 + (week < 13 ? 0 : week < 28 ? 300 : 450));
			} else {
				status = bmi == 0 ? "正常" : bmi < 18.5 ? "偏瘦" : bmi < 25 ? "正常" : bmi < 30 ? "偏重" : "肥胖";
				tips = String.format("当前体重%.1fkg，BMI %.1f", kg, bmi);
				recipe = status.equals("偏瘦") ? "适当增加热量和优质蛋白摄入" : status.equals("正常") ? "保持均衡饮食和适量运动" : "控制总热量，减少油脂和甜食，坚持运动";
				cal = (int) Math.round(base * 1.3 + (type == 2 ? 500 : 0));
			}
		}
		return m("weight", grams, "report_date", date, "report_short_date", Backend.shortDate(date), "status", status,
				"bmi", Math.round(bmi * 10) / 10.0, "weight_tips", tips, "recipe_tips", recipe, "need_cal", Math.max(0, cal));
	}

	Map<String, Object> json(Profile p) {
		List<Object> babys = new ArrayList<>();
		for (Baby y : p.babys) babys.add(m("gender", y.gender, "birthday", y.birthday, "height", y.height, "weight", y.weight));
		int age = p.birthday > 0 ? (int) ((Backend.now() - p.birthday) / (365 * DAY + DAY / 4)) : p.age;
		return m("type", p.type, "gender", p.gender, "age", age, "birthday", p.birthday, "height", p.height, "weight", p.weight,
				"expect_born_date", p.expect_born_date, "weight_before_born", p.weight_before_born,
				"weight_after_born", p.weight_after_born, "babys", babys);
	}

	Map<String, Object> heartbeat(Profile p) {
		long now = Backend.now();
		List<Object> born = new ArrayList<>();
		for (Baby y : p.babys)
			born.add(m("is_get_to_one_year", p.type == 2 && y.birthday > 0 && now >= y.birthday + 365 * DAY ? 1 : 0));
		boolean due = p.type == 1 && p.expect_born_date > 0
				&& Backend.shortDate(now).compareTo(Backend.shortDate(p.expect_born_date)) >= 0;
		return m("type", p.type, "is_get_to_expect_born_date", due ? 1 : 0, "baby_birth_info", born);
	}
}
