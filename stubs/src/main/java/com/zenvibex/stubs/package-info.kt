// Stand-ins for outside things this machine lacks; see README, "Stand-ins".
package com.zenvibex.stubs
