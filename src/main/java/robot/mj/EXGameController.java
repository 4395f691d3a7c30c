/*
 * Handles requests from the robot manager for mahjong robots: the initialization handshake, room
 * creation, joining, readying, and the group join and reconnect flows, each routed by its
 * ActionKey and answered through MainServer on the same gid. Every group join ends in
 * joinRoomCommon. It finds a live token in Redis db0, gets or opens a TaurusClient keyed by
 * connecId "roomId_robotId", registers the robot with GroupRoomBusiness, and sends JOIN_ROOM_CS.
 * After 500 ms it checks that the robot appears in the room's Redis players list, records the
 * mapping, and after a further 1000 ms sends GAME_READY_CS. The static robotRoomMapping is shared
 * by every instance and holds RobotUser entries under bare robotId keys and under connecId keys,
 * while lastAccessTime drives the timeout sweep. A failure anywhere in the join chain goes through
 * cleanupFailedRobot.
 */
package robot.mj;

import com.robot.GameController;
import com.robot.MainServer;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.routes.ActionKey;
import com.taurus.core.util.Logger;
import com.taurus.permanent.data.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import redis.clients.jedis.Jedis;

import robot.mj.info.RobotUser;
import robot.mj.thread.ThreadPoolConfig;

import taurus.client.TaurusClient;
import taurus.client.business.GroupRoomBusiness;

/**
 * 处理红中麻将游戏消息的控制器
 */
public class EXGameController extends GameController {
	private static final Logger log = Logger.getLogger(EXGameController.class);

	// 机器人连接管理器 - 静态实例以共享连接
	private static final RobotConnectionManager robotConnectionManager = new RobotConnectionManager();

	// 机器人ID与游戏房间ID的映射缓存 - 静态实例以共享缓存
    protected static final Map<String, RobotUser> robotRoomMapping = new ConcurrentHashMap<>();

	// 连接的最后访问时间，用于清理超时连接
	private static final Map<String, Long> lastAccessTime = new ConcurrentHashMap<>();
	/**
	 * Measured in milliseconds: 5 * 60 * 1000 = 300000. cleanupExpiredConnections uses a strict
	 * greater-than, so an entry idle for exactly 300000 ms survives and one idle for 300001 ms is
	 * removed.
	 */
	private static final long CONNECTION_TIMEOUT = 5 * 60 * 1000; // 5分钟超时

    
	public EXGameController() {
		log.info("红中麻将游戏控制器已初始化");
	}

	/**
	 * 处理初始化连接请求
	 * @param session 客户端会话
	 * @param params 请求参数
	 * @param gid 协议ID
	 */
	@ActionKey(value = Config.INIT_CONNECTION, validate = 1)
	public void handleInitialization(Session session, ITObject params, int gid) {
		// Both checks call equals on the literal, so a missing or null parameter fails validation
		// instead of throwing. Only an exact match of both strings gets code 0. A mismatch gets
		// code 1 with status failed, and any exception gets code 1 with status error plus the
		// exception message.
		try {
			log.info("收到客户端初始化请求，Session: {}, GID: {}, 参数: {}", session, gid, params);

			// 直接获取参数验证
			String type = params.getString("type");
			String client = params.getString("client");

			log.info("客户端类型: {}, 客户端标识: {}", type, client);

			// 验证是否为合法连接
			if ("robot_mj_cs".equals(type) && "robot_mgr".equals(client)) {

				ITObject response = TObject.newInstance();
				response.putString("status", "success");
				response.putString("message", "初始化成功");

				log.info("客户端初始化成功，发送响应");
				MainServer.instance.sendResponse(gid, 0, response, session);
			} else {
				log.warn("客户端初始化失败，参数验证不通过: type={}, client={}", type, client);

				ITObject response = TObject.newInstance();
				response.putString("status", "failed");
				response.putString("message", "参数验证失败");

				MainServer.instance.sendResponse(gid, 1, response, session);
			}

		} catch (Exception e) {
			log.error("处理初始化请求时发生错误", e);

			ITObject response = TObject.newInstance();
			response.putString("status", "error");
			response.putString("message", "服务器内部错误: " + e.getMessage());

			MainServer.instance.sendResponse(gid, 1, response, session);
		}
	}

	/**
	 * 创建游戏房间，通知robot_mgr
	 */
	@ActionKey(value = Config.CREATE_ROOM_ROBOT, validate = 1)
	public void createRoomForRobot(Session session, ITObject params, int gid) {
		// Only a successful creation produces a reply, with code 0. A null RoomInfo or an
		// exception is only logged, so the caller receives no response at all in those cases.
		try {
			// 获取请求参数
			int reqGroupId = params.getInt("groupId");
			int wanfaId = params.getInt("wanfaId");
			int robotId = params.getInt("robotId");

			// 调用RoomCreator创建房间
			RoomCreator.RoomInfo roomInfo = RoomCreator.createRoomInRedis(reqGroupId, wanfaId,robotId);

			// 构建响应
			if (roomInfo != null) {
				ITObject response = TObject.newInstance();
				// roomKey carries the id that RoomCreator produced, while robotId simply echoes
				// the request value back so the caller can match the reply.
				response.putString("roomKey", roomInfo.getRoomId());
				response.putInt("groupId", roomInfo.getGroupId());
				response.putInt("wanfaId", roomInfo.getWanfaId());
				response.putInt("robotId", robotId);
				response.putString("server_ip", roomInfo.getServerIp());
				response.putInt("server_port", roomInfo.getServerPort());

				log.info("成功创建房间，房间ID: {}", roomInfo.getRoomId());
				MainServer.instance.sendResponse(gid, 0, response, session);
			}else {
				log.error("创建房间失败，群组ID: {}, 玩法ID: {}", reqGroupId, wanfaId);
			}
		} catch (Exception e) {
			log.error("处理创建房间请求时发生错误", e);
		}
	}

	/**
	 * 接收来自robot_mgr的加入房间协议
	 * @param session 客户端会话
	 * @param params 请求参数
	 * @param gid 协议ID
	 */
	@ActionKey(value = Config.JOIN_ROOM, validate = 1)
	public void joinRoom(Session session, ITObject params, int gid) {
		try{
			String connecId = params.getString("connecId");
			// The connection is resolved first. A cached client for this connecId is reused,
			// otherwise a new one is opened, and a null result ends the request with code 1 before
			// any state changes.
			TaurusClient client = getCsMjGameServerConnection(connecId);
			log.info("接收来自robot_mgr的加入房间协议 connecId: {}",connecId);
			log.info("接收来自robot_mgr的加入房间协议 client: {}",client);

			// 检查连接是否有效
			if (client == null) {
				ITObject errorResponse = TObject.newInstance();
				errorResponse.putString("status", "failed");
				errorResponse.putString("message", "无法获取游戏服务器连接");
				MainServer.instance.sendResponse(gid, 1, errorResponse, session);
				return;
			}

			// The session parameter is expected as "sessionPart,token". For example "abc,xyz"
			// gives robotSession "abc" and token "xyz", which are stored for this connecId. Extra
			// parts after the second are ignored. Without a comma both stay null, and null is what
			// GroupRoomBusiness.joinRoom receives.
			String sessionToken = params.getString("session");
			String robotSession = null;
			String token = null;

			// 提取session
			if(sessionToken != null && sessionToken.contains(",")) {
				String[] sessionParts = sessionToken.split(",");
				if(sessionParts.length >= 2) {
					robotSession = sessionParts[0];
					token = sessionParts[1];
					robotConnectionManager.setSessionAndToken(robotSession,token,connecId);
				}
			}

			// roomId stays a String here but is later passed to Integer.parseInt inside the reply
			// callback, so a non-numeric value fails only when the game server answers.
			Integer groupId = params.getInt("groupId");
			String roomId = params.getString("roomId");
			String robotId = params.getString("robotId");

			// Registers the robot in the group room before JOIN_ROOM_CS is sent; the room key is
			// built by prefixing "room:" to the request's roomId.
			GroupRoomBusiness.joinRoom(groupId, "room:" + roomId, robotSession,null);

			ThreadPoolConfig.scheduleDelay(() -> {
			}, 5, TimeUnit.SECONDS);

			// The routing fields are removed so that only the remaining fields, such as session
			// and robotId, are forwarded to the game server in the JOIN_ROOM_CS request.
			params.del("groupId");
			params.del("roomId");
			params.del("connecId");

			//加入房间
			client.send(Config.JOIN_ROOM_CS, params, messageResponse -> {
				log.info("joinRoomController: {}", messageResponse);

				// Each reply builds a fresh RobotUser with userId 0 and stores that same object
				// under both robotId and connecId, replacing any earlier entry under either key.
				RobotUser roomInfo = new RobotUser();
				roomInfo.setCurrentRoomId(Integer.parseInt(roomId));
				roomInfo.setConnecId(connecId);
				roomInfo.setUserId(0);
				roomInfo.setRobotId(robotId);
				roomInfo.setClient(client);

				// 添加映射记录：robotId 供 225 检查，connecId 供游戏协议处理和 2003 查找连接
				robotRoomMapping.put(robotId,roomInfo);
				robotRoomMapping.put(connecId,roomInfo);
			});

			// Success is reported as soon as 1002 is sent, without waiting for its reply. The
			// mapping is written later under robotId and connecId with userId 0.
			ITObject paramsReq = TObject.newInstance();
			paramsReq.putString("status","success");
			MainServer.instance.sendResponse(gid,0,paramsReq,session);
		}catch(Exception e) {
			log.error("处理加入房间请求时发生错误", e);

			// 返回错误响应
			ITObject errorResponse = TObject.newInstance();
			errorResponse.putString("status", "error");
			errorResponse.putString("message", "处理加入房间请求时发生错误: " + e.getMessage());
			MainServer.instance.sendResponse(gid,1, errorResponse, session);
		}
	}

	/**
	 * 接收来自robot_mgr的准备协议
	 * @param session 客户端会话
	 * @param params 请求参数
	 * @param gid 协议ID
	 */
	@ActionKey(value = Config.GAME_READY, validate = 1)
	public void robotReadyRoom(Session session, ITObject params, int gid) {
		// Resolves the connection the same way as joinRoom, and a null client ends the request
		// with code 1.
		try {
			String connecId = params.getString("connecId");
			TaurusClient client = getCsMjGameServerConnection(connecId);
			log.info("接收来自robot_mgr的加入房间协议 connecId: {}",connecId);
			log.info("接收来自robot_mgr的加入房间协议 client: {}",client);

			// 检查连接是否有效
			if (client == null) {
				ITObject errorResponse = TObject.newInstance();
				errorResponse.putString("status", "failed");
				errorResponse.putString("message", "无法获取游戏服务器连接");
				MainServer.instance.sendResponse(gid, 1, errorResponse, session);
				return;
			}

			params.del("connecId");

			// Blocks the handler thread for one second before GAME_READY_CS is sent. An
			// InterruptedException from the sleep lands in the catch below and produces a code 1
			// reply.
			Thread.sleep(1000);

			//发送准备协议
			client.send(Config.GAME_READY_CS, params, messageResponse -> {
				log.info("robotReadyRoom: {}", messageResponse);

			});

			ITObject paramsReq = TObject.newInstance();
			paramsReq.putString("status","success");
			MainServer.instance.sendResponse(gid,0,paramsReq,session);
		}catch(Exception e) {
			log.error("处理机器人准备请求时发生错误", e);
			// 返回错误响应
			ITObject errorResponse = TObject.newInstance();
			errorResponse.putString("status", "error");
			errorResponse.putString("message", "服务器内部错误: " + e.getMessage());
			MainServer.instance.sendResponse(gid, 1, errorResponse, session);
		}

	}

	/**
	 * 接收用户匹配协议，讲用户加入指定房间
	 */
	@ActionKey(value = Config.WEB_GROUP_JOIN_ROOM, validate = 1)
	public void webGroup(Session session, ITObject params, int gid) {
		// This protocol uses lowercase keys (robotid, roomid, groupid), unlike the camel-case keys
		// read by joinRoom.
		int robotId = params.getInt("robotid");
		String roomId = params.getString("roomid");
		int groupId = params.getInt("groupid");

		ITObject result = processWebGroupJoin(robotId, roomId, groupId, params);

		// Only code 1 produces a reply. Code 0 (joined) and code 2 (another robot already holds
		// the room in Redis) send nothing back to the caller.
		int code = result.containsKey("code") ? result.getInt("code") : 0;
		if (code == 1) {
			ITObject errorResponse = TObject.newInstance();
			errorResponse.putString("status", "failed");
			errorResponse.putString("message", result.containsKey("message") ? result.getString("message") : "处理失败");
			MainServer.instance.sendResponse(gid, 1, errorResponse, session);
		}
	}

	/**
	 * Runs a set of gates and then joins, returning a result object with code 0 for a join, code 1
	 * for a player conflict and code 2 when a different robot already holds the room. There is no
	 * try here, so a non-numeric roomId throws NumberFormatException out of Integer.parseInt and
	 * out to the caller.
	 */
	public ITObject processWebGroupJoin(int robotId, String roomId, int groupId, ITObject params) {
		ITObject result = TObject.newInstance();

		// 加锁确保同一 roomId 的并发进房逻辑串行执行
		String lockKey = "room_lock:" + roomId;

		// intern returns one shared String object per distinct lock key. Calls for the same roomId
		// therefore run one at a time, while calls for different rooms proceed in parallel.
		synchronized (lockKey.intern()) {
			// 优先检查 Redis 中是否已有该机器人
			if (checkRobotInRoomRedis(roomId, String.valueOf(robotId))) {
				log.info("机器人{" + robotId + "}已在房间{" + roomId + "}中（Redis 中存在），直接允许加入");
			} else {
				// 检查本地映射中是否已存在该机器人
				RobotUser existingRobotUser = getRobotRoomInfo(String.valueOf(robotId));
				if (existingRobotUser != null && existingRobotUser.getCurrentRoomId() == Integer.parseInt(roomId)) {
					log.info("机器人{" + robotId + "}已在房间{" + roomId + "}中（本地映射存在），直接允许加入");
				} else {
					// 检查房间内的真人玩家与机器人数量是否允许加入
					if (isPlayerIdConflictInRoom(roomId, robotId)) {
						log.warn("检测到机器人{" + robotId + "}与房间{" + roomId + "}中的真人玩家 ID 冲突，拒绝加入");
						result.putInt("code", 1);
						result.putString("message", "机器人 ID 与房间内玩家冲突");
						return result;
					}
				}
			}

			// 1. 再次检查房间内是否有不同机器人，如果有，则不执行加入逻辑
			if (!checkRobotInRoomRedis(roomId, String.valueOf(robotId))) {
				// Redis 中没有该机器人，清理本地映射中残留的本房间机器人
				List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
				// The robot is not in the Redis room. Only the first local entry found for this
				// room is dropped, under both of its keys, and only when that robot is not in the
				// Redis room either.
				if (!robotUsers.isEmpty() && !checkRobotInRoomRedis(roomId, robotUsers.get(0).getRobotId())) {
					synchronized (robotUsers) {
						RobotUser robotUser = robotUsers.get(0);
						log.warn("房间{" + roomId + "}中Redis未找到机器人{" + robotId + "}，但本地映射存在{" + robotUser.getRobotId() + "}，清理本地映射");
						// 清理本地映射
						robotRoomMapping.remove(robotUser.getConnecId());
						robotRoomMapping.remove(robotUser.getRobotId());
					}
				}
			} else {
				// 机器人在 Redis 中存在，但要检查是否是其他机器人
				List<RobotUser> robotUsers = getRobotUsersByRoomId(Integer.parseInt(roomId));
				// The robot is in Redis, so the first local entry for this room that map iteration
				// yields is compared with it. For example, request robot 9001 against a local
				// entry for 9002 gives code 2 and no join, while a matching id falls through to
				// the join.
				if (!robotUsers.isEmpty()) {
					synchronized (robotUsers) {
						RobotUser robotUser = robotUsers.get(0);
						int existingRobotId = Integer.parseInt(robotUser.getRobotId());
						if (robotId != existingRobotId) {
							// 这里是 Redis 中有不同机器人的情况，需要拒绝加入
							log.warn("房间{" + roomId + "}中Redis已存在机器人{" + existingRobotId + "}，当前机器人{" + robotId + "}不执行加入逻辑");
							result.putInt("code", 2); // Redis 中存在不同机器人
							result.putString("message", "Redis已存在其他机器人，不执行加入逻辑");
							return result;
						}
					}
				}
			}

			log.info("225 开始进房间：room:{" + roomId + "} robot:{" + robotId + "}");
			// The join runs inside the room lock, but joinRoomCommon returns once JOIN_ROOM_CS is
			// sent. The verification and ready steps run later on the scheduler, outside this
			// lock.
			joinRoomCommon(robotId, roomId, groupId, params);
			log.info("225 已进入房间准备成功：room:{" + roomId + "} robot:{" + robotId + "}");
		}

		// joinRoomCommon returns nothing, so code 0 is set whenever the gates pass, whatever later
		// happens to the asynchronous join.
		result.putInt("code", 0);
		result.putString("message", "success");
		return result;
	}

	/**
	 * Skips every gate in processWebGroupJoin and goes straight to joinRoomCommon; no reply is
	 * sent to the caller.
	 */
	@ActionKey(value = Config.WEB_GROUP_ACTIVE_RECONNECT, validate = 1)
	public void webGroupActive(Session session, ITObject params, int gid) {
		int robotId = params.getInt("robotid");
		String roomId = params.getString("roomid");
		log.info("226开始进房间 room: {" + roomId + "} robot:{" + robotId + "}");
		joinRoomCommon(params.getInt("robotid"), params.getString("roomid"), params.getInt("groupid"), params);
		log.info("226已进入房间准备成功 room: {" + roomId + "} robot:{" + robotId + "}");
	}

	/**
	 * Re-joins a robot described by an existing RobotUser. If the gallrobot flag in db2 is "0",
	 * only the connecId entry is dropped and no join is attempted. Both Jedis connections are
	 * closed in finally on every path.
	 */
	public void webGroupJoinRoom(RobotUser robotUser) {
		String connecId = robotUser.getConnecId();
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		Jedis jedis2 = Redis.use("group1_db2").getJedis();
		try{
			// Picks the first token key from the robot's token set that still exists in db0. The
			// set has no defined order, so with several live tokens any one of them may be chosen.
			Set<String> robotTokens = jedis0.smembers("{user}:" + robotUser.getRobotId() + "_token");
			String robotSession = null;
			for(String token : robotTokens) {
				if(jedis0.exists(token)) {
					robotSession = token;
					break;
				}
			}

			String gallrobot = jedis2.hget("gallrobot", robotUser.getRobotId());
			if(gallrobot.equals("0")) {
				robotRoomMapping.remove(connecId);
				return;
			}

			log.info("重启后开始进房间: room:{" + robotUser.getCurrentRoomId() + "}robot:{" + robotUser.getRobotId() + "}");
			ITObject params = new TObject();
			// joinRoomCommon writes its own session value into params before sending, so this
			// entry is overwritten there.
			params.putString("session", "{user}:" + robotUser.getRobotId() + "," + robotSession);
			// robotGroupid and robotId are parsed as ints here, so non-numeric stored values throw
			// and are only logged by the catch below.
			joinRoomCommon(Integer.parseInt(robotUser.getRobotId()),String.valueOf(robotUser.getCurrentRoomId()),Integer.parseInt(robotUser.getRobotGroupid()),params);
			log.info("重启后已进入房间准备成功: room:{"+robotUser.getCurrentRoomId()+"}robot:{"+robotUser.getRobotId()+"}");
		}catch(Exception e){
			log.error("重启后进房间时发生错误",e);
		}finally {
			// 关闭 jedis 连接
			jedis0.close();
			jedis2.close();
		}
	}

	private void joinRoomCommon(int robotId,String roomId,int groupId,ITObject params){
		Jedis jedis0 = Redis.use("group1_db0").getJedis();
		try{
			// 获取机器人token
			Set<String> robotTokens = jedis0.smembers("{user}:" + robotId + "_token");
			// Yields null when none of the token keys exist. The session string built later then
			// reads "{user}:9001,null" for robot 9001, because Java concatenation renders null
			// that way.
			String robotSession = robotTokens.stream()
					.filter(jedis0::exists)
					.findFirst()
					.orElse(null);

			log.info("开始进房间：room:{" + roomId + "}");
			log.info("开始进房间：{user}:{" + robotId + "}");

			// 创建连接ID（一个连接一个游戏）
			// For example, room 123456 and robot 9001 give "123456_9001".
			// cleanupFailedRobot and getRobotUsersByRoomId depend on this roomId_robotId layout.
			String connecId = roomId + "_" + robotId;
			TaurusClient client = getCsMjGameServerConnection(connecId);

			// Returns before any mapping or RobotUser change, so nothing needs undoing on this
			// path.
			if(client == null) {
				log.error("机器人{" + robotId + "}连接游戏服务器失败，connecId:{" + connecId + "}");
				return;
			}

			// 加入房间
			ITObject result = GroupRoomBusiness.joinRoom(groupId, "room:" + roomId, "{user}:" + robotId, null);
			log.info("GroupRoomBusiness.joinRoom 结果：robotId:{" + robotId + "}, roomId:{" + roomId + "}, result:{" + result + "}");

			// 发送加入房间协议
			log.info("机器人{" + robotId + "}准备发送 JOIN_ROOM_CS(1002) 协议");

			// 先获取或创建 RobotUser，并立即更新状态（在发送 1002 之前）
			RobotUser robotUser = getRobotRoomInfo(String.valueOf(robotId));
			// getRobotRoomInfo returns a new, unsaved object for an unmapped robot, so that case
			// always has room 0. A robot whose room or client is not this join's (a new object, or
			// an entry still holding an earlier room) gets this room, client and connecId; an entry
			// already set up for this room and connection keeps its values.
			if(robotUser.getCurrentRoomId() != Integer.parseInt(roomId) || robotUser.getClient() != client) {
				robotUser.setCurrentRoomId(Integer.parseInt(roomId));
				// 立即设置客户端和连接 ID，确保断线时能清理
				robotUser.setClient(client);
				robotUser.setConnecId(connecId);
			}

			// The map holds two kinds of keys: a bare robotId, and roomId_robotId once a join is
			// confirmed. The robotId key is dropped here, and the entry is stored again under
			// connecId only after Redis confirms the join.
			robotRoomMapping.remove(robotUser.getRobotId());
			// 立即更新 session 和 token（在发送 1002 之前）
			params.putString("session", "{user}:" + robotId + "," + robotSession);

			// The reply is treated as a success only when it is non-null with a param object whose
			// code is 0, and a missing code counts as 0. Every other outcome, including an
			// exception in the handler, goes through cleanupFailedRobot.
			client.send(Config.JOIN_ROOM_CS, params, messageResponse -> {
				try {
					log.info("JOIN_ROOM_CS(1002) 响应：{" + messageResponse + "}");

					// 1. 首先检查 1002 协议是否成功
					if (messageResponse == null || messageResponse.messageData == null || messageResponse.messageData.param == null) {
						log.error("机器人{" + robotId + "}加入房间{" + roomId + "}失败：game_mj_cs 返回 null");
						// 清理已更新的状态
						cleanupFailedRobot(robotUser, connecId, roomId);
						return;
					}

					ITObject responseParam = messageResponse.messageData.param;
					int responseCode = responseParam.containsKey("code") ? responseParam.getInt("code") : 0;

					if(responseCode != 0) {
						log.error("机器人{" + robotId + "}加入房间{" + roomId + "}失败：game_mj_cs 返回错误码{" + responseCode + "}, response:{" + messageResponse + "}");
						cleanupFailedRobot(robotUser, connecId, roomId);
						return;
					}

					// 2. 延迟 500ms，然后验证 Redis
					ThreadPoolConfig.scheduleDelay(() -> {
						try {
							if (!checkRobotInRoomRedis(roomId, String.valueOf(robotId))) {
								log.error("机器人{" + robotId + "}加入房间{" + roomId + "}失败：1002 响应成功但 Redis 中未找到机器人，清理资源");
								cleanupFailedRobot(robotUser, connecId, roomId);
								return;
							}

							// 3. Redis 验证成功，建立映射关系
							log.info("机器人{" + robotId + "}Redis 验证成功，建立映射关系");
							// The put and the connection manager update both happen while holding
							// the map's own monitor. ConcurrentHashMap operations do not take that
							// monitor, so this only orders the block against other code
							// synchronized on the same map object.
							synchronized (robotRoomMapping) {
								robotRoomMapping.put(robotUser.getConnecId(), robotUser);
								robotConnectionManager.reconnectToGameServer(messageResponse, robotUser, client);
							}
							log.info("机器人{" + robotId + "}已成功加入房间{" + roomId + "}，建立映射关系");

							// 4. 延迟 1000ms 后发送 GAME_READY，让进房间操作先完成
							ThreadPoolConfig.scheduleDelay(() -> {
								try {
									// If the client is no longer connected, the ready step is
									// skipped without cleanup, so the connecId mapping recorded
									// above stays in place.
									if(client != null && client.isConnected()) {
										// Reuses the join params, including the session written
										// before JOIN_ROOM_CS, as the body of GAME_READY_CS.
										client.send(Config.GAME_READY_CS, params, ready -> {
											try {
												log.info("GAME_READY 响应:{" + ready + "}");
												robotUser.setStatus(1);
												robotConnectionManager.setSessionAndToken("{user}:" + robotId, robotSession, robotUser.getConnecId());
												Jedis jedisDb2 = Redis.use("group1_db2").getJedis();
												try {
													// Sets this robot's gallrobot flag to "1" in db2;
													// webGroupJoinRoom reads the same flag and skips
													// robots marked "0".
													jedisDb2.hset("gallrobot", robotUser.getRobotId(), "1");
												} finally {
													jedisDb2.close();
												}
												robotUser.setIntoRoomTime(robotConnectionManager.getTime());
												log.info("机器人{" + robotId + "}准备成功，房间:{" + roomId + "}");
											}catch(Exception e) {
												log.error("机器人{" + robotId + "}设置准备状态失败" + e);
												cleanupFailedRobot(robotUser, connecId, roomId);
											}
										});
									}
								}catch(Exception e) {
									log.error("机器人{" + robotId + "}发送准备协议失败" + e);
									cleanupFailedRobot(robotUser, connecId, roomId);
								}
							}, 1000, TimeUnit.MILLISECONDS);

						} catch (Exception e) {
							log.error("机器人{" + robotId + "}Redis 验证失败" + e);
							cleanupFailedRobot(robotUser, connecId, roomId);
						}
					}, 500, TimeUnit.MILLISECONDS);

				} catch (Exception e) {
					log.error("处理 JOIN_ROOM_CS 响应时发生异常", e);
					cleanupFailedRobot(robotUser, connecId, roomId);
				}
			});

			// 协议已发送
			log.info("已进入房间成功：{" + robotUser.getConnecId() + "}");
			log.info("已进入房间准备成功：{" + robotUser.getConnecId() + "}");

		}catch(Exception e) {
			log.error("加入房间时发生错误", e);
			// 发生异常时也需要清理
			String connecId = roomId + "_" + robotId;
			cleanupFailedRobot(null, connecId, roomId);
		}finally {
			jedis0.close();
		}
	}

	/**
	 * 清理失败的机器人资源
	 * @param robotUser 机器人用户信息（可能为 null）
	 * @param connecId 连接 ID
	 * @param roomId 房间 ID
	 */
	private void cleanupFailedRobot(RobotUser robotUser, String connecId, String roomId) {
		// Undoes a failed join in three steps: mapping removal, closing the client, and releasing
		// the connection manager's state for connecId. Any exception is logged and swallowed, so
		// callers in callbacks never see a second failure.
		try {
			String robotId = robotUser != null ? robotUser.getRobotId() : "unknown";
			log.info("开始清理失败机器人资源：robotId:{" + robotId + "}, connecId:{" + connecId + "}, roomId:{" + roomId + "}");

			// 1. 清理映射关系和 RobotUser 对象
			if (robotUser != null) {
				// 直接调用 remove 方法，如果不存在则不会报错
				robotRoomMapping.remove(robotUser.getConnecId());
				robotRoomMapping.remove(robotUser.getRobotId());
			} else {
				// 如果 robotUser 为 null，尝试通过 connecId 清理
				robotRoomMapping.remove(connecId);
				// 尝试通过 robotId 清理
				if (connecId != null && connecId.contains("_")) {
					// For connecId "123456_9001" this gives parts[1] = "9001", which is the bare
					// robotId key.
					String[] parts = connecId.split("_");
					if (parts.length >= 2) {
						robotRoomMapping.remove(parts[1]); // robotId 在第二部分
					}
				}
			}

			// 2. 清理 TCP 连接
			TaurusClient client = robotUser != null ? robotUser.getClient() : null;
			if (client != null && client.isConnected()) {
				client.killConnection();
				log.info("已清理失败机器人{" + robotId + "}的 TCP 连接");
			}

			// 3. 清理 RobotConnectionManager 中的缓存
			robotConnectionManager.disconnectFromGameServer(connecId);

			log.info("完成失败机器人资源的清理：connecId:{" + connecId + "}, roomId:{" + roomId + "}");

		} catch (Exception e) {
			log.error("清理失败机器人资源时发生异常", e);
		}
	}

	/**
	 * Never returns null. An unmapped id gets a new RobotUser filled with defaults, and it is not
	 * put into the map, so a caller that changes it must store it itself.
	 */
	public static RobotUser getRobotRoomInfo(String robotId) {
		RobotUser robotUser = robotRoomMapping.get(robotId);
		if(null == robotUser) {
			// 创建新对象并设置 robotId
			RobotUser newRobotUser = new RobotUser();
			newRobotUser.setRobotId(robotId);
			newRobotUser.setPassword("<robot-password>");  // 默认密码
			newRobotUser.setGameHost("203.0.113.10");
			newRobotUser.setGamePort("26421");
			newRobotUser.setRobotGroupid(Config.DEFAULT_GROUP_ID);
			newRobotUser.setRobotPid(Config.DEFAULT_PID);
			return newRobotUser;
		}
		return robotUser;
	}

	/**
	 * 根据房间ID获取机器人用户信息
	 * @param roomId 房间ID
	 * @return 机器人用户信息列表
	 */
	public List<RobotUser> getRobotUsersByRoomId(int roomId) {
		// 构造房间ID前缀，用于匹配key
		String prefix = roomId + "_";
        // Matches on the "roomId_" prefix. For room 12 the prefix "12_" matches "12_9001" but not
        // "123_9001". Keys without an underscore, such as bare robot ids, never match. The order
        // follows map iteration and is not fixed.
        List<RobotUser> result = new ArrayList<>();
        // 遍历robotRoomMapping中的所有条目
        for (Map.Entry<String, RobotUser> entry : robotRoomMapping.entrySet()) {
            String key = entry.getKey();

            // 检查key是否以指定的房间ID前缀开头
            if (key.startsWith(prefix)) {
                result.add(entry.getValue());
            }
        }
		return result;
	}

	/**
	 * 删除机器人的房间信息
	 * @param robotId 机器人ID
	 */
	public static void removeRobotRoomInfo(String robotId) {
		// 1. 删除映射关系
		RobotUser removedUser = robotRoomMapping.remove(robotId);
		// Clears the robotId key from both maps, then uses the removed entry's connecId to clear
		// the second key. For robot 9001 in room 123456, this removes both "9001" and
		// "123456_9001".
		lastAccessTime.remove(robotId);

		// 2. 如果存在，同时删除对应的connecId映射（如果连接ID是独立存储的）
		if (removedUser != null && removedUser.getConnecId() != null) {
			robotRoomMapping.remove(removedUser.getConnecId());
			lastAccessTime.remove(removedUser.getConnecId());
		}

		log.info("已删除机器人房间信息: {" + robotId + "}");
	}

	/**
     * 更新连接的最后访问时间
     */
    public static void updateLastAccessTime(String connecId) {
        // The only place in this class that adds to lastAccessTime. A connection is considered for
        // expiry only after this has been called for its connecId.
        lastAccessTime.put(connecId, System.currentTimeMillis());
    }
    
    /**
     * 清理过期连接
     */
    public static void cleanupExpiredConnections() {
        // Expired keys are collected first and removed in a second loop, so neither map is
        // modified while lastAccessTime is being iterated.
        long currentTime = System.currentTimeMillis();
        List<String> expiredConnections = new ArrayList<>();
        
        // 找出所有过期的连接
        for (Map.Entry<String, Long> entry : lastAccessTime.entrySet()) {
            if (currentTime - entry.getValue() > CONNECTION_TIMEOUT) {
                expiredConnections.add(entry.getKey());
            }
        }
        
        // 清理过期连接
        for (String connecId : expiredConnections) {
            // The disconnect happens only when a mapping still exists for the key, but both maps
            // lose the key either way. A bare robotId entry for the same robot is left in place.
            RobotUser robotUser = robotRoomMapping.get(connecId);
            if (robotUser != null) {
                log.info("清理超时连接{" + connecId + "}已超时，, 机器人ID: {" + robotUser.getRobotId() + "}");
                
                // 断开连接
                robotConnectionManager.disconnectFromGameServer(connecId);
            }
            
            // 移除映射
            robotRoomMapping.remove(connecId);
            lastAccessTime.remove(connecId);
        }
        
        if (!expiredConnections.isEmpty()) {
            log.info("本次清理了 {" + expiredConnections.size() + "} 个超时连接");
        }
    }
    
    /**
     * 根据机器人ID和连接ID获取红中麻将游戏服务器连接
     */
	public static TaurusClient getCsMjGameServerConnection(String connecId) {
		TaurusClient tc;

		// Checks the connection manager's cache first. Only on a miss is a new connection opened,
		// and that attempt may still return null, which every caller treats as failure.
		tc = robotConnectionManager.getGameClient(connecId);

		log.info("根据机器人ID和连接ID获取红中麻将游戏服务器连接 connecId: {"+ connecId +"}");
		
		// 如果连接存在，直接返回
		if (tc != null) {
			log.info("成功获取游戏服务器连接，connecId: {" + connecId + "}");
			return tc;
		}
		tc = robotConnectionManager.connectToGameServer(connecId);

		return tc;
	}

	/**
	 * 检查机器人是否已存在于房间中（Redis中）
	 * @param roomId 房间ID
	 * @param robotId 机器人ID
	 * @return true 表示机器人已存在，false 表示不存在
	 */
	private boolean checkRobotInRoomRedis(String roomId, String robotId) {
		// Uses the default Redis pool, not the group1 pools used elsewhere in this class. Any
		// exception, including a parse failure, falls through to the catch and is reported as "not
		// present".
		Jedis jedis = Redis.use().getJedis();
		try {
			// 从Redis获取房间中的玩家信息
			String playersStr = jedis.hget("room:" + roomId, "players");

			if (playersStr == null || playersStr.equals("[]")) {
				return false;
			}

			// 解析玩家列表，例如 "[9001,9002,9003]"
			String players = playersStr.substring(1, playersStr.length() - 1); // 去除方括号
			String[] playerIds = players.split(",");

			// 检查目标机器人ID是否在玩家列表中
			int targetRobotId = Integer.parseInt(robotId);
			for (String playerIdStr : playerIds) {
				int playerId = Integer.parseInt(playerIdStr.trim());
				if (playerId == targetRobotId) {
					return true; // 机器人已存在
				}
			}

			return false; // 机器人不存在

		} catch (Exception e) {
			log.error("检查Redis房间玩家信息时发生错误，roomId: {" + roomId + "}, robotId: {" + robotId + "}" + e);
			return false; // 出错时保守起见返回false，让流程继续
		} finally {
			jedis.close();
		}
	}

	/**
	 * 根据房间内真人玩家和机器人的数量判断机器人是否不允许加入
	 * 规则：
	 * 1. 如果房间内真人玩家数量 >= 2 人，不允许再添加机器人
	 * 2. 如果房间内真人玩家数量 = 1 人，机器人数量 >= 1 时，不允许再添加机器人
	 * @param roomId 房间 ID
	 * @param robotId 机器人 ID
	 * @return true 表示不允许加入，false 表示允许加入
	 */
	private boolean isPlayerIdConflictInRoom(String roomId, int robotId) {
		// A player counts as a robot when db2 has a password field under "{robot}:id". For
		// example, with players "[1001,9001]", where only 9001 has that field, and request robot
		// 9002, the count is one real player and one robot, so the method returns true.
		Jedis jedis = Redis.use().getJedis();
		Jedis jedis2 = Redis.use("group1_db2").getJedis(); // 用于查询 {robot}:%d 哈希表
		try {
			// 从 Redis 获取房间中的玩家信息
			String playersStr = jedis.hget("room:" + roomId, "players");

			if (playersStr == null || playersStr.equals("[]")) {
				// 房间为空，允许加入
				log.info("房间{" + roomId + "}为空，机器人{" + robotId + "}可以加入");
				return false;
			}

			// 解析玩家列表，例如 "[9001,9002,9003]"
			String players = playersStr.substring(1, playersStr.length() - 1);
			String[] playerIds = players.split(",");

			int realPlayerCount = 0;    // 真人玩家数量
			int robotCount = 0;         // 机器人数量
			boolean hasSameRobot = false; // 是否有相同的机器人

			// 遍历玩家列表，区分真人和机器人
			for (String playerIdStr : playerIds) {
				try {
					int playerId = Integer.parseInt(playerIdStr.trim());

					// 通过 {robot}:%d 哈希表判断是否是机器人
					String robotData = jedis2.hget("{robot}:" + playerId, "password");
					boolean isRobot = (robotData != null);

					if (isRobot) {
						robotCount++;
						// 检查是否有相同的机器人
						if (playerId == robotId) {
							hasSameRobot = true;
						}
					} else {
						realPlayerCount++;
					}
				} catch (NumberFormatException e) {
					log.error("解析玩家 ID 失败:" + playerIdStr);
				}
			}

			// 规则 1: 如果有相同的机器人，允许重复加入
			if (hasSameRobot) {
				log.info("房间{" + roomId + "}中已有相同机器人{" + robotId + "},允许重复加入");
				return false;
			}

			// 规则 2: 如果真人玩家数量 >= 2 人，不允许再添加机器人
			if (realPlayerCount >= 2) {
				log.warn("房间{" + roomId + "}中已有{" + realPlayerCount + "}个真人玩家，拒绝机器人{" + robotId + "}加入");
				return true;
			}

			// 规则 3: 如果真人玩家数量 = 1 人，机器人数量 >= 1 时，不允许再添加机器人
			// 但如果有相同的机器人，允许重复（规则 1 已处理）
			if (realPlayerCount == 1) {
				if (robotCount == 0) {
					// 只有 1 个真人玩家，允许加入 1 个机器人陪打
					log.info("房间{" + roomId + "}中有 1 个真人玩家，允许第一个机器人{" + robotId + "}加入陪打");
					return false;
				} else {
					// 既有真人玩家又有机器人，不允许再添加机器人
					log.info("房间{" + roomId + "}中已有 1 个真人 +1 个机器人，拒绝额外机器人{" + robotId + "}");
					return true;
				}
			}

			// 规则 4: 如果房间内只有机器人，且机器人数量 >= 2，不允许再添加新机器人
			if (robotCount >= 2) {
				log.warn("房间{" + roomId + "}中已有{" + robotCount + "}个机器人，不再添加新机器人{" + robotId + "}");
				return true;
			}

			// 规则 5: 房间状态为：0 个真人 + 0~1 个机器人，允许机器人加入
			log.info("房间{" + roomId + "}当前状态：真人{" + realPlayerCount + "}人，机器人{" + robotCount + "}个，允许机器人{" + robotId + "}加入");
			return false;

		} catch (Exception e) {
			log.error("检查房间人数时发生异常，roomId:{" + roomId + "}, robotId:{" + robotId + "}" + e);
			return false; // 出错时返回 false（允许加入）
		} finally {
			jedis.close();
			jedis2.close();
		}
	}

}
