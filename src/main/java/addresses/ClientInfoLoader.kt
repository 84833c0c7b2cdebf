/*
 * Function object that ignores its Boolean argument and returns the client info provider's
 * loadClientInfo() result.
 */
package addresses

import clientinfo.ClientInfoProvider
import p8.t_2 as AsyncSource
import ru.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo

object ClientInfoLoader : (Boolean) -> AsyncSource<out List<ClientInfo>> {

    override fun invoke(it: Boolean) = ClientInfoProvider.get().loadClientInfo()
}
