package com.ibm.servicestation.health.internal;

import com.ibm.servicestation.health.Health;
import com.ibm.servicestation.health.IHealthProvider;
import com.ibm.servicestation.health.ISystemHealth;
import com.ibm.servicestation.health.MultiHealth;
import com.ibm.servicestation.logging.Log;

import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The overall health of the appliance: one child per health type, from the registered {@link IHealthProvider}s.
 * Providers that report the same type are joined into one item of that type holding their items. A provider that
 * fails reports a severe health of its {@code service.function} type. The overall severity is the highest of the
 * children; its message is "OK" while none needs attention.
 */
public class SystemHealth implements ISystemHealth {

	private static final Log logger = Log.getLog(MethodHandles.lookup().lookupClass());

	static final String TYPE = "system"; //$NON-NLS-1$

	/** English texts of the overall labels. */
	static final String OK = "OK"; //$NON-NLS-1$
	static final String ATTENTION = "Some areas of the appliance need attention."; //$NON-NLS-1$
	static final String FAILED = "Some areas of the appliance have failed."; //$NON-NLS-1$

	private static final String LABEL_OK = "labelStatusHealthOk"; //$NON-NLS-1$
	private static final String LABEL_ATTENTION = "labelHealthOverallAttention"; //$NON-NLS-1$
	private static final String LABEL_FAILED = "labelHealthOverallFailed"; //$NON-NLS-1$
	private static final String LABEL_PROVIDER_FAILED = "labelHealthProviderFailed"; //$NON-NLS-1$

	private static final String FUNCTION = "service.function"; //$NON-NLS-1$

	/**
	 * Copy-on-write, so getOverall can iterate while DS binds and unbinds providers.
	 */
	private final List<Provider> providers = new CopyOnWriteArrayList<>();

	/**
	 * DS bind of a health provider.
	 */
	public void addProvider(IHealthProvider provider, Map<String, Object> properties) {
		// Without service.function the function is null, and a failing provider then reports under
		// a null type, which LinkedHashMap accepts as a key.
		Object function = properties.get(FUNCTION);
		providers.add(new Provider(provider, (function != null) ? function.toString() : null));
	}

	/**
	 * DS unbind of a health provider.
	 */
	public void removeProvider(IHealthProvider provider) {
		// Matches by identity and removes every entry of that instance.
		providers.removeIf(p -> p.provider == provider);
	}

	@Override
	public Health getOverall() {
		// Keeps the children in the order each type first appears.
		Map<String, List<Health>> byType = new LinkedHashMap<>();
		for (Provider p : providers) {
			Health h;
			try {
				h = p.provider.getHealth();
			} catch (RuntimeException e) {
				logger.error("Health provider " + p.provider + " failed: " + e, e); //$NON-NLS-1$ //$NON-NLS-2$
				h = new Health(Health.SEVERE, p.function, 0, String.valueOf(e), e, LABEL_PROVIDER_FAILED, null);
			}
			// A null health is skipped rather than failing the whole overall health.
			if (h != null) {
				byType.computeIfAbsent(h.getType(), t -> new ArrayList<>()).add(h);
			}
		}
		List<Health> children = new ArrayList<>();
		int severity = Health.OK;
		for (List<Health> list : byType.values()) {
			// A lone provider's item is kept as it is; only two or more of one type are joined.
			Health h = (list.size() == 1) ? list.get(0) : join(list);
			children.add(h);
			severity = Math.max(severity, h.getSeverity());
		}
		MultiHealth overall;
		// INFO counts as OK here: 3 or more is failed, 2 needs attention, 0 or 1 is OK.
		if (severity >= Health.SEVERE) {
			overall = new MultiHealth(TYPE, 0, FAILED, LABEL_FAILED, null);
		} else if (severity == Health.MINOR) {
			overall = new MultiHealth(TYPE, 0, ATTENTION, LABEL_ATTENTION, null);
		} else {
			overall = new MultiHealth(TYPE, 0, OK, LABEL_OK, null);
		}
		for (Health h : children) {
			overall.add(h);
		}
		return overall;
	}

	/**
	 * Joins the health of several providers of one type: the items of each (or the health itself when it has no
	 * items), under the message of the worst.
	 */
	private static Health join(List<Health> list) {
		// Ties keep the earlier item, since only a strictly higher severity replaces it.
		Health worst = list.get(0);
		for (Health h : list) {
			if (h.getSeverity() > worst.getSeverity()) {
				worst = h;
			}
		}
		MultiHealth joined = new MultiHealth(worst.getType(), worst.getCode(), worst.getMessage(), worst.getLabel(),
				worst.getLabelArgs());
		for (Health h : list) {
			if (h.getChildren().isEmpty()) {
				joined.add(h);
			} else {
				for (Health child : h.getChildren()) {
					joined.add(child);
				}
				// If an item is worse than all of its children, a flat copy of the item is added
				// so the joined severity keeps it. For example, a SEVERE item whose children are
				// at most MINOR adds one SEVERE entry; the copy has no exception.
				if (h.getSeverity() > maxSeverity(h.getChildren())) {
					joined.add(new Health(h.getSeverity(), h.getType(), h.getCode(), h.getMessage(), h.getLabel(), h.getLabelArgs()));
				}
			}
		}
		return joined;
	}

	private static int maxSeverity(List<Health> list) {
		// An empty list gives OK.
		int max = Health.OK;
		for (Health h : list) {
			max = Math.max(max, h.getSeverity());
		}
		return max;
	}

	private static final class Provider {
		final IHealthProvider provider;
		final String function;

		Provider(IHealthProvider provider, String function) {
			this.provider = provider;
			this.function = function;
		}
	}
}
