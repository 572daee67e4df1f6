/*
 * Resolves IP address strings to hostnames by reverse DNS and keeps the results in a process-wide
 * cache, so later callers can read a name without a lookup. resolve does the slow query and fills
 * the cache; getHostname only reads it.
 */
package com.dorsatec.jobs;

import com.dorsatec.kernel.service.Service;
import com.dorsatec.utils.Utils;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.UnknownHostException;
import java.util.concurrent.TimeUnit;

@Service
public class DnsLookupCache {

	/**
	 * Read once when the class loads, so changing dns.lookup.disable later has no effect in this
	 * process.
	 */
	private static boolean dnsLookupDisable = Utils.prop(false, "dns.lookup.disable");

	/**
	 * Keys are compared by equality, so getHostname hits for any address string equal to the
	 * one that was stored.
	 */
	private static Cache<String, String> dnsLookupCache = CacheBuilder.newBuilder()
	        .maximumSize(Utils.prop(5000, "dns.lookup.cache.size"))
	        .expireAfterWrite(Utils.prop(8, "dns.lookup.cache.expiry"), TimeUnit.HOURS)
	        .build();

	/**
	 * Never queries DNS; returns null until resolve has stored this address, and again after the
	 * entry expires (8 hours by default) or is evicted beyond 5000 entries.
	 */
	public String getHostname(String address) {
		return dnsLookupCache.getIfPresent(address);
	}

	// runs a dns query, resolve ip address, slow.
	public String resolve(String address) {

		if (address == null) {
			return null;
		}

		if (dnsLookupDisable) {
			return null;
		}

		try {
			String hostname;

			// Any address containing a dot is treated as IPv4, everything else as IPv6.
			if (address.contains(".")) {
				hostname = Inet4Address.getByName(address).getHostName();
			}
			else {
				hostname = Inet6Address.getByName(address).getHostName();
			}

			dnsLookupCache.put(address, hostname);
			return hostname;

		}
		catch (UnknownHostException ignore) {
		}

		// An unknown host is not cached, so the next resolve queries again.
		return null;
	}

	public boolean isEnabled() {
		return !dnsLookupDisable;
	}
}
