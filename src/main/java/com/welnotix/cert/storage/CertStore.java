/*
 * Declares the operations a certificate store exposes: certificate requests and records, entity
 * info, state changes, per-user attributes and syncing rules with app and web entries. Callers
 * work against this interface and its nested CertMatcher callback rather than against a concrete
 * class.
 */
package com.welnotix.cert.storage;

import com.welnotix.cert.storage.model.AppWeb;
import com.welnotix.cert.storage.model.CertDetail;
import com.welnotix.cert.storage.model.CertEntity;
import com.welnotix.cert.storage.model.CertRecord;
import com.welnotix.cert.storage.model.CertRecord2;
import com.welnotix.cert.storage.model.CertRef;
import com.welnotix.cert.storage.types.CertState;

import java.util.Collection;
import java.util.List;

public interface CertStore {
    void refresh();
    Long insertRequest(CertRef detail);
    CertRecord2 createRecord(long certEntityId, String certBN, String certCN, String useId);
    boolean saveInfo(CertEntity info, CertRecord2 cert);
    boolean hasEntry(String userId, String cn);
    CertDetail findDetail(long csrSn);
    CertRecord2 updateRecord(CertRecord2 cert);
    CertEntity findInfo(long certEntityId);
    boolean updateState(long csrSn, CertState state);
    boolean syncRules(Collection<CertRecord> publicKeyRules,
                      Collection<AppWeb> appWebs, boolean refresh, CertMatcher matcher);
    String lookupValue(String userId, String attributeName);
    /**
     * ignore is varargs, so callers may pass no CertState values at all, and the method then
     * receives an empty array.
     */
    List<Long> queryAttributes(String userId, String attributeName, CertState... ignore);

    interface CertMatcher {
        boolean matches();
    }
}
