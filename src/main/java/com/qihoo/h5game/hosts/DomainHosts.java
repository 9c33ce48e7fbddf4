/*
 * Holds one domain's addresses as a single list split into contiguous per-carrier ranges.
 * loadFromJson appends the u, t, m and o arrays in that order and records each array's start index
 * and count for CHINA_UNICOM, CHINA_TELECOM, CHINA_MOBILE and OTHER respectively. getIpForCarrier
 * picks randomly within one range, getRandomIp picks across the whole list, and containsIp
 * searches all of it.
 */
package com.qihoo.h5game.hosts;

import com.qihoo.h5game.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class DomainHosts {
	
	/**
	 * SP_COUNT is not a carrier but the number of ranges to allocate; the other constants'
	 * ordinals index carrierRanges.
	 */
	public enum Carrier {
		CHINA_UNICOM,
		CHINA_TELECOM,
		CHINA_MOBILE,
		OTHER,
		SP_COUNT
	}
	
	/**
	 * A start or count of -1 marks a range that was never loaded, which getIpForCarrier treats as
	 * empty.
	 */
	class CarrierRange {
		public int start;
		public int count;
		final DomainHosts owner;
		
		CarrierRange(DomainHosts owner) {
			this.owner = owner;
			this.start = -1;
			this.count = -1;
		}
	}

	private ArrayList<String> ips = new ArrayList<String>();
	private ArrayList<CarrierRange> carrierRanges = new ArrayList<CarrierRange>();
	private String domain;
	
	public DomainHosts() {
		for (int i = 0; i < Carrier.SP_COUNT.ordinal(); i++) {
			carrierRanges.add(new CarrierRange(this));
		}
	}
	
	/**
	 * If reading an element throws, the elements already read stay in the target, so the caller's
	 * counts include only those.
	 */
	private void addIps(JSONArray source, List<String> target) {
		if (source != null && target != null) {
			try {
				int size = source.length();
				if (size > 0) {
					for (int i = 0; i < size; i++) {
						target.add(source.getString(i));
					}
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns null when the range is unset or empty, or reaches past the end of the list.
	 * Otherwise, for example, start 1, count 2 and nextInt 7 give index 1 + 7 % 2 = 2.
	 */
	public String getIpForCarrier(Carrier sp, Random r) {
		Logger.debug("DomainHosts", "get a random ip for domain ", domain, " sp ", sp.ordinal());
		String ip = null;
		CarrierRange range = carrierRanges.get(sp.ordinal());
		if (range != null && range.start >= 0 && range.count > 0) {
			if (range.start >= ips.size() || range.start + range.count - 1 >= ips.size()) {
				Logger.error("DomainHosts", "sp idx out of range for domain ", domain, " sp ", sp.ordinal(), " s ", range.start, " c ", range.count, " list size ", ips.size());
			} else {
				int idx = range.start + Math.abs(r.nextInt()) % range.count;
				ip = ips.get(idx);
				Logger.debug("DomainHosts", "get ip ", ip, " for domain ", domain, " and sp ", sp.ordinal());
			}
		} else {
			Logger.debug("DomainHosts", "no ip for domain ", domain, " and sp ", sp.ordinal());
		}
		return ip;
	}
	
	public String getRandomIp(Random r) {
		Logger.debug("DomainHosts", "get a random ip for domain ", domain);
		String ip = null;
		if (ips.size() <= 0) {
			Logger.debug("DomainHosts", "no ip in ", domain);
		} else {
			int idx = Math.abs(r.nextInt()) % ips.size();
			ip = ips.get(idx);
			Logger.debug("DomainHosts", "get ip ", ip, " for domain ", domain);
		}
		return ip;
	}
	
	public void setDomain(String domain) {
		this.domain = domain;
	}
	
	/**
	 * Each range's count is how much the list grew across its append, so a missing array gives
	 * count 0 at the current end. For example, openapi.example's u, t and m of one address each
	 * and an empty o give unicom 0/1, telecom 1/1, mobile 2/1 and other 3/0.
	 */
	public void loadFromJson(JSONObject json) {
		try {
			JSONArray ua = json.optJSONArray("u");
			JSONArray ca = json.optJSONArray("t");
			JSONArray ma = json.optJSONArray("m");
			JSONArray oa = json.optJSONArray("o");
			CarrierRange unicomRange = carrierRanges.get(Carrier.CHINA_UNICOM.ordinal());
			CarrierRange telecomRange = carrierRanges.get(Carrier.CHINA_TELECOM.ordinal());
			CarrierRange mobileRange = carrierRanges.get(Carrier.CHINA_MOBILE.ordinal());
			CarrierRange otherRange = carrierRanges.get(Carrier.OTHER.ordinal());
			addIps(ua, ips);
			unicomRange.start = 0;
			unicomRange.count = ips.size();
			telecomRange.start = ips.size();
			addIps(ca, ips);
			telecomRange.count = ips.size() - telecomRange.start;
			mobileRange.start = ips.size();
			addIps(ma, ips);
			mobileRange.count = ips.size() - mobileRange.start;
			otherRange.start = ips.size();
			addIps(oa, ips);
			otherRange.count = ips.size() - otherRange.start;
		} catch (Throwable e) {
			Logger.error("DomainHosts", "fromJSON error!", e.getLocalizedMessage());
			e.printStackTrace();
		}
	}
	
	public boolean containsIp(String ip) {
		return ips.contains(ip);
	}
}
